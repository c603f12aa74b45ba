/*
 * Loads a set of sentences, either from a TRawSnfData instance or from a text file of word_tag
 * tokens, and stores each one as a TSentence in senset in input order.
 */
import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.Vector;

// data structure used in training/testing
public class TData {
	Vector<TSentence> senset;
	
	/**
	 * raw.info, raw.texts, raw.roots and raw.trees are read in parallel by sentence index. Each
	 * element of the new sentence's goldtree gets setSentence(sen) before the sentence is stored.
	 */
	public TData(TRawSnfData raw) {
		senset = new Vector<TSentence>(raw.info.size());
		senset.setSize(raw.info.size());
		for (int i=0;i<senset.size();i++) {
			TSentence sen = new TSentence(raw.info.get(i),raw.texts.get(i),
				raw.roots.get(i),raw.trees.get(i));
			for (int j=0;j<sen.goldtree.size();j++)
				sen.goldtree.get(j).setSentence(sen);
			senset.setElementAt(sen,i);
		}
	}
	
	public TData(String fn) {
		senset = new Vector<TSentence>();
		try (BufferedReader ins = new BufferedReader(new FileReader(fn))) {
		    PDebug.println("Open "+fn);
			String line = ins.readLine();
			Integer senno = 0;
		    while (line != null) {
		    	PDebug.println("sentence " +senno );
		    	line = line.trim();
		    	Vector<String> word = new Vector<String>();
		    	Vector<PLabel> tag = new Vector<PLabel>();
		    	String[] wordtag = line.split(" ");
		    	for (int i=0;i<wordtag.length;i++) {
		    		// Each token needs an underscore: the word is the text before the first one
		    		// and the tag the segment after it. For example, "The_DT *_NONE dog_NN" keeps
		    		// The/DT and dog/NN and drops the NONE token.
		    		String[] segs = wordtag[i].split("_");
		    		if (!segs[1].equals("NONE")) {
		    			word.add(segs[0]);
		    			tag.add(PLabelLib.getPLabel(segs[1]));
		    		}
		    	}
		    	// Sentence ids are line numbers counted from 0, stored as strings.
		    	TSentence sen = new TSentence(senno.toString(), word, tag);
    			senset.add(sen);
		    	senno++;
		    	line = ins.readLine();
		    }
		} catch(FileNotFoundException err) {
		    PDebug.println(err.toString());
		} catch(IOException err) {
            PDebug.println(err.toString());
        }
        PDebug.println("Word and POS Data from "+fn+" loaded. Total sentences "+ senset.size()+".");
        PDebug.println(""+PWordLib.getSize()+" words");
        PDebug.println(""+PLabelLib.getSize()+" labels");
	}
}
