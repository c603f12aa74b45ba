// Debug messages, printed on standard error
public class PDebug {
	/**
	 * Standard error keeps debug text apart from the results that parser prints on standard
	 * output.
	 */
	public static void println(String msg) {
		System.err.println(msg);
	}

	// level is the caller's mark of importance; every message is printed
	public static void println(String msg, int level) {
		System.err.println(msg);
	}
}
