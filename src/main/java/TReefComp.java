import java.util.Comparator;

// Orders spans from left to right
public class TReefComp implements Comparator<TReef> {
	public int compare(TReef r1, TReef r2) {
		// Only left bounds count, so spans starting together compare as equal.
		return r1.leftbound - r2.leftbound;
	}
}
