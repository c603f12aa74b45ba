// Span of words, from leftbound to rightbound, both included
public class TReef {
	public int leftbound;
	public int rightbound;

	public TReef(int left, int right) {
		leftbound = left;
		rightbound = right;
	}

	public boolean contain(int pos) {
		return (pos >= leftbound) && (pos <= rightbound);
	}

	public void display(StringBuffer s) {
		s.append(leftbound + "-" + rightbound);
	}

	// spans are built anew each time, so the bounds alone make a key
	public boolean equals(Object o1) {
		// o1 must be a TReef; any other type throws ClassCastException.
		TReef r = (TReef) o1;
		return (leftbound == r.leftbound) && (rightbound == r.rightbound);
	}

	public int hashCode() {
		// Example: span 2-5 hashes to 2005; right bounds of 1000 or more can share a hash.
		return leftbound * 1000 + rightbound;
	}
}
