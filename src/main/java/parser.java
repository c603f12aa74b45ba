import java.util.Vector;

/**
 * The start: trains the feature weights on a gold treebank, then parses word_TAG sentences or
 * evaluates against a second treebank.
 */
public class parser {
	public static final int BEAM_SIZE = 4;
	// training steps so far, handed to each weight update
	public static int rounds = 0;
	// gold flags and losses are computed only while training
	public static boolean intrain = false;

	public static void main(String[] args) {
		// PASSES must be digits only, so a negative or empty count is refused.
		if (args.length != 5 || !args[2].matches("[0-9]+")
			|| !(args[3].equals("parse") || args[3].equals("eval"))) {
			System.err.println("usage: parser ADJLEX TREEBANK PASSES parse FILE | eval TREEBANK2");
			System.exit(1);
		}
		// Tables are reset before the lexicon is loaded and any sentence is read.
		PWordLib.init();
		PLabelLib.init();
		PWordLib.loadAdjLex(args[0]);
		PFeatLib wt = new PFeatLib();

		Vector<TSentence> senset = new TData(new TRawSnfData(args[1])).senset;
		int passes = Integer.parseInt(args[2]);
		// Set only around training, so parse and eval compute no gold flags or losses.
		intrain = true;
		for (int p = 0; p < passes; p++) {
			// Each pass visits the sentences in the same order, with the weights learnt so far.
			for (int i = 0; i < senset.size(); i++)
				new TGraph(senset.get(i), wt).learn();
		}
		intrain = false;

		if (args[3].equals("parse")) {
			// In parse mode the fifth argument is word_TAG text, not a treebank.
			senset = new TData(args[4]).senset;
			for (int i = 0; i < senset.size(); i++)
				new TGraph(senset.get(i), wt).parse();
		} else {
			senset = new TData(new TRawSnfData(args[4])).senset;
			TMatch m = new TMatch();
			for (int i = 0; i < senset.size(); i++)
				new TGraph(senset.get(i), wt).eval(m);
			System.out.println("links: " + m.matchlink + " matched of " + m.goldlink + " gold, "
				+ m.hypolink + " hypothesised");
			System.out.println("roots: " + m.matchroot + " matched of " + m.goldroot + " gold, "
				+ m.hyporoot + " hypothesised");
			System.out.println("sentences with all roots matched: " + m.rootallmatch + " of "
				+ m.sentences);
		}
	}
}
