/*
 * Describes a feature template by an operator code, a direction flag, one or two operand trees and
 * two ordered lists of trees. It defines hashCode and equals so that templates can be used as hash
 * keys.
 */
import java.util.Vector;

// class for defining a template used in extracting features, including 
// 1. operator
// 2. lefts array,
// 3. rights array.
public class TFeatTmpl {
	// operator type
	public Byte optype;

	// direction flag
	public boolean dir;
	
	// operands, op2 may be null
	TPartTree op1 = null;
	TPartTree op2 = null;
	
	Vector<TPartTree> lfcnt = null;
	Vector<TPartTree> rtcnt = null;

	public TFeatTmpl(Byte oper, boolean sr, TPartTree _op1, TPartTree _op2, 
		Vector<TPartTree> ends1, Vector<TPartTree> ends2) {
		optype = oper;
		dir=sr;
		op1 = _op1;
		op2 = _op2;
		lfcnt = ends1;
		rtcnt = ends2;
	}

	/**
	 * Appends each value as a decimal digit in order: optype, dir as 1 or 0, then the anchorIdx of
	 * op1, op2 if present, each element of lfcnt, and each element of rtcnt. For example, optype
	 * 2, dir true, op1 anchor 3, no op2, an empty lfcnt and an rtcnt holding anchor 1 give 2131.
	 */
	public int hashCode() {
		int h=optype;
		if (dir) { h = h*10+1;} else { h = h*10;};
		h = h*10 + op1.anchorIdx;
		if (op2 != null) h = h*10 + op2.anchorIdx;
		for (int i=0;i<lfcnt.size();i++) {
			h = h*10 + lfcnt.get(i).anchorIdx;
		}
		for (int i=0;i<rtcnt.size();i++) {
			h = h*10 + rtcnt.get(i).anchorIdx;
		}
		return h;
	}

	public boolean equals(Object o1) {
		TFeatTmpl tp = (TFeatTmpl) o1;
		if (optype != tp.optype) return false;
		// Operands and list elements are compared by reference, so two templates match only when
		// they share the same TPartTree objects in the same order.
		if (op1 != tp.op1) return false;
		if (op2 != tp.op2) return false;
		if (dir != tp.dir) return false;
		if (lfcnt.size() != tp.lfcnt.size()) return false;
		if (rtcnt.size() != tp.rtcnt.size()) return false;
		for (int i=0;i<lfcnt.size();i++) 
			if (lfcnt.get(i) != tp.lfcnt.get(i)) return false;
		for (int i=0;i<rtcnt.size();i++) 
			if (rtcnt.get(i) != tp.rtcnt.get(i)) return false;
		return true;
	}
}
