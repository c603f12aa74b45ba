/*
 * Holds one sentence as arrays indexed by token position: raw strings, PWord entries from
 * PWordLib, POS labels and, optionally, IOB tag labels from PLabelLib. Both libraries must be
 * initialized before construction.
 */
import java.util.Vector;

// Words and iob tags, etc, for a sentence
public class PSentence {
	
	public String[] raw;
	public PWord[] word;
	public PLabel[] pos;
	public PLabel[] tag;
	
	/**
	 * posvec and tagvec must have at least as many entries as words. The position i passed to
	 * getPWord means only the first token can have its initial capital lowered.
	 */
	public PSentence(Vector<String> words, Vector<String> posvec, Vector<String> tagvec) {
		raw = new String[words.size()];
		word = new PWord[words.size()];
		pos = new PLabel[posvec.size()];
		tag = new PLabel[posvec.size()];
		for (int i = 0; i < words.size(); i++) {
			raw[i] = words.get(i);
			word[i] = PWordLib.getPWord(words.get(i), i, posvec.get(i));
			pos[i] = PLabelLib.getPLabel(posvec.get(i));
			tag[i] = PLabelLib.getPLabel(tagvec.get(i));
		}
	}

	/**
	 * tag stays null here, and toString prints it as null.
	 */
	public PSentence(Vector<String> words, Vector<String> posvec) {
		raw = new String[words.size()];
		word = new PWord[words.size()];
		pos = new PLabel[posvec.size()];
		for (int i = 0; i < words.size(); i++) {
			raw[i] = words.get(i);
			word[i] = PWordLib.getPWord(words.get(i), i, posvec.get(i));
			pos[i] = PLabelLib.getPLabel(posvec.get(i));
		}
	}

	public String toString() {
		StringBuffer out = new StringBuffer();
		for (int i=0;i<raw.length;i++) {
			out.append(raw[i]+" "+word[i] + " " + pos[i] + " " + (tag == null ? null : tag[i]) + "\n");
		}
		return out.toString();
	}
}
