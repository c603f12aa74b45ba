/*
 * Keeps a process-wide registry of label strings, each given a dense integer id in first-seen
 * order, plus fixed sets of Penn Treebank part-of-speech tags and punctuation symbols used as
 * lookup tables. All state is static, so init must run first: it creates the maps and the sets
 * that getLabelID, getPLabel, isClosed and the other lookups read. setupTargets or loadTargets
 * then fill target with the IOB labels, and saveTargets writes that list out one label per line.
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

// IOB Tags Library data structure.
public class PLabelLib {
	private static int LABEL_HASH_INIT = 300;
	public static Hashtable<String, Integer> label2id;
	/**
	 * Indexed by id: the label with id i sits at position i, and label2id maps its string back to
	 * i.
	 */
	public static Vector<PLabel> id2label;

	public static int getSize() {
		return id2label.size();
	}

	public static void init() {
		label2id = new Hashtable<String, Integer>(LABEL_HASH_INIT);
		id2label = new Vector<PLabel>();
		
		// Some tags, such as IN, RB and RP, are placed both here and in closed.
		open = new HashSet<String>(100);
		open.add("CD");
		open.add("IN");
		open.add("JJ");
		open.add("JJR");
		open.add("JJS");
		open.add("NN");
		open.add("NNP");
		open.add("NNPS");
		open.add("NNS");
		open.add("RB");
		open.add("RBR");
		open.add("RBS");
		open.add("RP");
		open.add("UH");
		open.add("VB");
		open.add("VBD");
		open.add("VBG");
		open.add("VBN");
		open.add("VBP");
		open.add("VBZ");
		// toArray with a zero-length array allocates a new array sized to the set, so openvec
		// holds all 20 tags in the set's iteration order.
		openvec = open.toArray(openvec);
		
		closed = new HashSet<String>(100);
		closed.add("CC");
		closed.add("DT");
		closed.add("IN");
		closed.add("MD");
		closed.add("PDT");   // pre-determiner
		closed.add("PRP");
		closed.add("RB");
		closed.add("RP");
		closed.add("WDT");   // Wh-determiner
		closed.add("WP");    // Wh-pronoun
		closed.add("WRB");

		realcon = new HashSet<String>();
		realcon.add("CONJP");
		realcon.add("CC");
		realcon.add(",");
		realcon.add(":");

		propign = new HashSet<String>();
		propign.add(",");
		propign.add("''");
		propign.add("``");
		propign.add(".");
		propign.add("CC");

		propprdbgn = new HashSet<String>();
		propprdbgn.add(",");
		propprdbgn.add("''");
		propprdbgn.add("``");
		propprdbgn.add("CC");
		propprdbgn.add(":");
		
		propprdend = new HashSet<String>();
		propprdend.add(",");
		propprdend.add("''");
		propprdend.add("``");
		propprdend.add(".");

		propetybgn = new HashSet<String>();
		propetybgn.add(",");
		propetybgn.add("CC");
		propetybgn.add(":");
		
		propetyend = new HashSet<String>();
		propetyend.add(".");

		punctuation = new HashSet<String>();
		punctuation.add("``");
		punctuation.add(",");
		punctuation.add(":");
		punctuation.add(".");
		punctuation.add("''");

		adjunctpos = new HashSet<String>();
		adjunctpos.add("IN");
		adjunctpos.add("MD");
		adjunctpos.add("RB");
		adjunctpos.add("RBR");
		adjunctpos.add("RBS");
		adjunctpos.add("WRB"); 
   }

	/**
	 * Returns the existing id or registers the string, so the lookup never fails. For example,
	 * after init, getLabelID("NN") returns 0, getLabelID("DT") returns 1, and a second
	 * getLabelID("NN") returns 0 again.
	 */
	public static int getLabelID(String lbl) {
		Integer id = label2id.get(lbl);
		if (id != null)
			return id.intValue();
		else {
			// The next id equals the current size, which keeps ids contiguous from 0 and valid as
			// indexes into id2label.
			id = new Integer(id2label.size());
			label2id.put(lbl, id);
			id2label.add(new PLabel(lbl));
			return id.intValue();
		}
	}

	public static String getLabel(int id) {
		return id2label.get(id).lbl;
	}

	/**
	 * Registers txt as a new label if it is unseen, so the result is never null.
	 */
	public static PLabel getPLabel(String txt) {
		return id2label.get(getLabelID(txt));
	}

	public static String listAll() {
		StringBuffer out = new StringBuffer();
		for (int i=0;i<id2label.size();i++)
			out.append(""+i+" "+id2label.get(i)+"\n");
		return out.toString();
	}
    
	public static HashSet<String> open;
	public static HashSet<String> closed;
	public static HashSet<String> realcon;
	public static HashSet<String> propign;
	public static HashSet<String> propprdbgn;
	public static HashSet<String> propprdend;
	public static HashSet<String> propetybgn;
	public static HashSet<String> propetyend;
	public static HashSet<String> punctuation;
	public static HashSet<String> adjunctpos;
	public static String[] openvec = new String[0];
	public static Vector<PLabel> target = new Vector<PLabel>();
	
	public static boolean isClosed(String txt) {return closed.contains(txt);}

	/**
	 * Keeps labels that are exactly O or start with I-, O- or B-, in id order. target is appended
	 * to and not cleared, so calling this twice lists each tag twice.
	 */
	public static void setupTargets() {
		for (int i = 0; i < id2label.size(); i++) {
			PLabel label = id2label.get(i);
			String lbl = label.lbl;
			if (lbl.equals("O") || lbl.startsWith("I-") || lbl.startsWith("O-") || lbl.startsWith("B-"))
					target.add(label);
		}
		System.err.println(""+target.size() + " iob tags\n");
	}

	public static void saveTargets(String fn) {
		PrintWriter out;
		try {
			out = new PrintWriter(new FileOutputStream(fn));
			for (int i=0;i<target.size();i++)  out.println(""+target.get(i));
			out.close();
		} catch(FileNotFoundException ex) {
			System.err.println(ex.toString());
		};
	}

	/**
	 * Each trimmed line is passed through getPLabel, so labels not yet seen are registered with
	 * new ids. Open and read errors are only printed, which leaves target with whatever was read
	 * before the error.
	 */
	public static void loadTargets(String fn) {
		try { 
			BufferedReader ins = new BufferedReader(new FileReader(fn));
			System.err.println("Open Target Labels : "+fn);
			String line = ins.readLine();
			while (line != null) {
				String lbl = line.trim();
				target.add(getPLabel(lbl));
				line = ins.readLine();
			}
			ins.close();
		} catch(FileNotFoundException ex) {
			System.err.println(ex.toString());
		} catch(IOException ex) {
			System.err.println(ex.toString());
		} 
	}
}
