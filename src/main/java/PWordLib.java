/*
 * Maintains static, process-wide word tables: each distinct word string gets a dense id, with a
 * PWord holding its normalized form and character flags, and a frequency counter at the same
 * index. init must be called first, since it creates these tables and the closed and propign word
 * sets. getPWord builds entries from tokens while sentences are read, countOne and getFreq track
 * counts, and saveWordLib and loadWordLib write and read the table as text. The adjective, verb
 * and verb family loaders fill separate lookup tables from space-separated files.
 */
import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Vector;

// Word Library Data Structure, used especially for loading training samples
public class PWordLib {
    public static Hashtable<String,Integer> word2id;
    public static Vector<PWord> id2word;
    /**
     * word2id maps a word to id i, and id2word and id2freq hold that word's entry and count at
     * position i; every insertion adds to all three.
     */
    public static Vector<Integer> id2freq;

    public static int wordsintrain = -1;

    private static int WORD_HASH_INIT = 100000;

    public static int getSize() { return id2word.size(); }

    public static void saveWordLib(String fn) {
		PrintWriter out;
		try {
			out = new PrintWriter(new FileOutputStream(fn));
			for (int i=0;i<id2word.size();i++) {
				PWord pw = id2word.get(i);
				// Writes one line per id: the id, word and norm, then four 0/1 flags for number,
				// letter, hyphen and upper case, which is the layout loadWordLib parses.
				out.print(""+i+" "+pw.word+" "+pw.norm);
				if(pw.hasnumber) {out.print(" 1");}else{out.print(" 0");};
				if(pw.hasletter) {out.print(" 1");}else{out.print(" 0");};
				if(pw.hashyphen) {out.print(" 1");}else{out.print(" 0");};
				if(pw.hasupper) {out.print(" 1");}else{out.print(" 0");};
				out.println("");
			}
			out.close();
		} catch(FileNotFoundException ex) {
			System.err.println(ex.toString());
		};
	}

    public static void loadWordLib(String wordlibfn) {
		try { 
			BufferedReader ins = new BufferedReader(new FileReader(wordlibfn));
			System.err.println("Open Word Table : "+wordlibfn);
			String line = ins.readLine();
			while (line != null) {
				// Each line needs at least seven space-separated fields. The leading id is
				// ignored, ids are reassigned in line order, and frequencies restart at 0.
				String[] sp = line.split(" ");
				PWord pw = new PWord(sp[1]);
				// The PWord constructor already sets norm to the word, so only a differing norm
				// needs storing.
				if (!sp[1].equals(sp[2]))pw.norm=sp[2];
				pw.hasnumber = sp[3].equals("1");
				pw.hasletter = sp[4].equals("1");
				pw.hashyphen = sp[5].equals("1");
				pw.hasupper = sp[6].equals("1");
				Integer id = new Integer(id2word.size());
				word2id.put(pw.word, id);
				id2word.add(pw);
				id2freq.add(new Integer(0));
				line = ins.readLine();
			}
			ins.close();
		} catch(FileNotFoundException ex) {
			System.err.println(ex.toString());
		} catch(IOException ex) {
			System.err.println(ex.toString());
		} 
	}

    public static HashSet<String> adjlex;
    public static Hashtable<String, String> verb2stem;
    public static Vector<String> verbclass;
    public static Hashtable<String, Integer> stem2class;
    
	public static void loadAdjLex(String fn) {
		adjlex = new HashSet<String>();
		try { 
			BufferedReader ins = new BufferedReader(new FileReader(fn));
			System.err.println("Open Lex for Pred Adj : "+fn);
			String line = ins.readLine();
			while (line != null) {
				String[] sp = line.split(" ");
				adjlex.add(sp[0]);
				line = ins.readLine();
			}
			ins.close();
		} catch(FileNotFoundException ex) {
			System.err.println(ex.toString());
		} catch(IOException ex) {
			System.err.println(ex.toString());
		} 
		PDebug.println(""+adjlex.size()+" items loaded in AdjoinLex");
	}
	
	public static void loadVerbLex(String fn) {
		verb2stem = new Hashtable<String, String>();
		try (BufferedReader ins = new BufferedReader(new FileReader(fn))) {
			System.err.println("Open Lex for verbs : "+fn);
			String line = ins.readLine();
			while (line != null) {
				String[] sp = line.split(" ");
				// A later line with the same first field replaces the earlier stem.
				verb2stem.put(sp[0], sp[1]);
				line = ins.readLine();
			}
		} catch(FileNotFoundException ex) {
			System.err.println(ex.toString());
		} catch(IOException ex) {
			System.err.println(ex.toString());
		} 
		PDebug.println(""+verb2stem.size()+" items loaded in VerbLex");
	}
	
	public static void loadVerbFam(String fn) {
		verbclass = new Vector<String>();
		stem2class = new Hashtable<String, Integer>();
		Hashtable<String, Integer> class2index = new Hashtable<String, Integer>();
		try (BufferedReader ins = new BufferedReader(new FileReader(fn))) {
			System.err.println("Open Fam for verb stems : "+fn);
			String line = ins.readLine();
			while (line != null) {
				// Splits only at the first space, so the class key is the whole rest of the line;
				// each line needs at least one space.
				String[] items = line.split(" ", 2);
				Integer cls = class2index.get(items[1]);
				if (cls == null) {
					// Classes get indexes in first-seen order, and verbclass holds each class
					// string at its index. For example, the lines "give a b" and "send a b" map
					// both stems to class 0.
					cls = class2index.size();
					class2index.put(items[1], cls);
					verbclass.add(items[1]);
				}
				stem2class.put(items[0], cls);
				line = ins.readLine();
			}
		} catch(FileNotFoundException ex) {
			System.err.println(ex.toString());
		} catch(IOException ex) {
			System.err.println(ex.toString());
		} 
		PDebug.println(""+stem2class.size()+
			" items loaded in VerbFam, in "+ verbclass.size() + " classes");
	}

	/**
	 * For each word that has hasupper set and an upper-case first character, looks up the same
	 * word with only its first character lowered and, if that entry exists, copies its norm and
	 * flags. For example, "Apple" takes the norm and flags of "apple".
	 */
	public static void normalize() {
		for (int i=0;i<id2word.size();i++) {
			PWord pw = id2word.get(i);
			String txt = pw.word;
			if (pw.hasupper && Character.isUpperCase(txt.charAt(0))) 
			{
				String low = txt.substring(0,1).toLowerCase()+txt.substring(1);
				Integer id = word2id.get(low);
				if (id!=null) {
					PWord lw = id2word.get(id);
					pw.norm = lw.norm;
					pw.hasupper = lw.hasupper;
					pw.hasletter = lw.hasletter;
					pw.hasnumber = lw.hasnumber;
					pw.hashyphen = lw.hashyphen;
				}
			}
		}
	}
	
	public static void init() {
		word2id = new Hashtable<String, Integer>(WORD_HASH_INIT);
		id2word = new Vector<PWord>();
		id2freq = new Vector<Integer>();

		closed = new HashSet<String>(100);
		closed.add("be");
		closed.add("am");
		closed.add("are");
		closed.add("is");
		closed.add("were");
		closed.add("was");
		closed.add("been");
		closed.add("being");
		closed.add("'m");
		closed.add("'re");
		closed.add("'s");
		closed.add("do");
		closed.add("does");
		closed.add("did");
		closed.add("doing");
		closed.add("done");
		closed.add("have");
		closed.add("has");
		closed.add("had");
		closed.add("having");
		closed.add("need");
		closed.add("not");
		closed.add("n't");
 

		propign = new HashSet<String>(100);
		propign.add("be");
		propign.add("am");
		propign.add("are");
		propign.add("is");
		propign.add("were");
		propign.add("was");
		propign.add("been");
		propign.add("being");
		propign.add("'m");
		propign.add("'re");
		propign.add("'s");
		propign.add("do");
		propign.add("does");
		propign.add("did");
		propign.add("have");
		propign.add("has");
		propign.add("had");
		propign.add("having");
		propign.add("'ve");
		propign.add("to");
    }

    /**
     * Unknown strings are registered with the next id, a new PWord and a zero count, so this
     * always returns a valid index.
     */
    public static int getWordID(String txt) {
		Integer id = word2id.get(txt);
		if (id != null)
			return id.intValue();
		else {
			id = new Integer(id2word.size());
			word2id.put(txt, id);
			id2word.add(new PWord(txt));
			id2freq.add(new Integer(0));
			return id.intValue();
		}
	}
    
	/**
	 * Lowers the first letter only for the token at position 0 whose first character is upper
	 * case, whose POS does not start with NNP, and which has no digit and no other capital. For
	 * example, "The" tagged DT becomes "the", while "IBM" keeps its case because of the upper-case
	 * B.
	 */
	public static PWord getPWord(String w, int p, String pos) {
		String txt = new String(w);
		boolean nm = false; 
		boolean ltr = false;
		boolean hyp = false; 
		boolean upr = false;
		boolean low = false;
		for (int i=0; i<txt.length();i++) {
			char c = txt.charAt(i);
			nm |= Character.isDigit(c);
			ltr |= Character.isLetter(c);
			hyp |= (c=='-');
			// Upper case counts toward upr everywhere except the first character of the sentence,
			// where it counts only for NNP tags.
			if ((p>0) || (i>0)) {
				upr |= Character.isUpperCase(c);
			} else { // first character of the sentence
				if(pos.startsWith("NNP")) 
					upr |= Character.isUpperCase(c);    // already a proper noun
				else 
					low = Character.isUpperCase(c);    // wasn't assigned to a proper noun
			}
		}
		if (nm||upr) low = false;        // don't lowercase things with numbers or other capitals
		if (low) 
			txt = txt.substring(0,1).toLowerCase()+txt.substring(1);
		// The PWord is shared by every occurrence of the text, so its flags reflect the most
		// recent call.
		PWord pw = getPWord(txt);
		pw.hasnumber = nm;
		pw.hasletter = ltr;
		pw.hashyphen = hyp;
		pw.hasupper = upr;
		return pw;
	}

	private static PWord getPWord(String txt) {
		return getPWord(getWordID(txt));
	}

	public static void countOne(String txt) {
		countOne(getWordID(txt));
	}
	
	/**
	 * id must already be registered; the count is read, incremented and stored back at the same
	 * index.
	 */
	public static void countOne(int id) {
		Integer freq = id2freq.get(id).intValue();
		freq++;
		id2freq.setElementAt(freq, id);
	}
	
	/**
	 * An unseen word is registered by this lookup and reports 0.
	 */
	public static int getFreq(String txt) {
		return id2freq.get(getWordID(txt)).intValue();
	}

	public static PWord getPWord(int id) {
		return id2word.get(id);
	}

	public static String getWord(int id) {
		return id2word.get(id).word;
	}

	public static String listAll() {
		StringBuffer out = new StringBuffer();
		for (int i=0;i<id2word.size();i++) 
			out.append(""+i+" "+id2word.get(i)+"\n");
		return out.toString();
	}
	
	public static HashSet<String> closed;
	public static HashSet<String> propign;
	public static boolean isClosed(String w) {return closed.contains(w);}
}
