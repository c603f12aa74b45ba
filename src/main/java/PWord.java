// Word data structure, many things can be determined within the word itself
public class PWord {
	
	/**
	 * norm starts equal to word. PWordLib.loadWordLib and normalize replace it.
	 */
	public String norm;   // lower case of word, if init cap only, or raw uppercase if all caps, for unknowns.
	public String word;
	public boolean hasnumber = false;
	public boolean hasletter = false;
	public boolean hashyphen = false;
	public boolean hasupper = false;
	
	public PWord(String txt) {
		word = new String(txt);
		norm = word;
	}

	/**
	 * When init1 is true, the first character is excluded from hasupper, so a capital that only
	 * starts the text does not count.
	 */
	private void rawInfo(String txt, boolean init1) {
		for (int i=0; i<txt.length();i++) 
		{
			char c = txt.charAt(i);
			hasnumber |= Character.isDigit(c);
			hasletter |= Character.isLetter(c);
			hashyphen |= (c=='-');
			if (!init1 || (i>0)) {
				hasupper |= Character.isUpperCase(c);
			}
		}
	}
	
	public String toString() {
		return word;
	}
}
