// POS or IOB label, one instance per label in PLabelLib
public class PLabel {
	public String lbl;

	public PLabel(String txt) {
		lbl = txt;
	}

	/**
	 * The bare label is the text form, which the tests compare as lists like "[B-NP, O]".
	 */
	public String toString() {
		return lbl;
	}
}
