/*
 * Runs parser.main end to end after three training passes on data/example.snf, capturing what it
 * prints. Eval on the training treebank is expected to score perfectly. Parse output is checked
 * for its format, a coordination node and a dropped NONE token. Eval is also checked against a
 * hand-written gold file, with every count traced, and against a 1004-word sentence.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

// The three jobs of the start: train, parse and eval, each through parser.main
public class ParserTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private String err;

	// runs parser.main after 3 training passes on the example treebank; returns standard output
	private String run(String job, String file) {
		// Both streams are swapped and put back in finally, so a failing run cannot leave later
		// tests writing into these buffers.
		PrintStream out0 = System.out, err0 = System.err;
		ByteArrayOutputStream out = new ByteArrayOutputStream(), errbuf = new ByteArrayOutputStream();
		System.setOut(new PrintStream(out));
		System.setErr(new PrintStream(errbuf));
		try {
			parser.main(new String[] {"data/adjlex.txt", "data/example.snf", "3", job, file});
		} finally {
			System.setOut(out0);
			System.setErr(err0);
		}
		// Standard error is kept in a field so that a test can check it as well as the returned
		// output.
		err = errbuf.toString();
		return out.toString();
	}

	@Test
	public void trainingAdoptsEveryGoldTree() {
		String out = run("eval", "data/example.snf");
		// The run must write no "***" mark to standard error.
		assertFalse(err, err.contains("***"));
		// Evaluating on the treebank it was trained on, every one of the 20 gold links is matched
		// and every sentence has all its roots right.
		assertTrue(out, out.contains("links: 20 matched of 20 gold, 20 hypothesised"));
		assertTrue(out, out.contains("sentences with all roots matched: 4 of 4"));
	}

	@Test
	public void parsePrintsTreesWithCoordinationRestored() {
		String out = run("parse", "data/example.txt");
		// Each sentence prints its number, "root N", then for every word a "#i word" line, a "
		// pos: TAG" line and its child links; the first word comes out lower-cased as "the".
		assertTrue(out, out.startsWith("0\nroot 2\n#0 the\n pos: DT\n#1 dog\n pos: NN\n att #0\n"
			+ "#2 barked\n pos: VBD\n att #1\n att #3\n#3 .\n pos: .\n"));
		assertTrue(out, out.contains("2\nroot 5\n"));
		assertTrue(out, out.contains("#3 drank\n pos: VBD\n att #4\n"));
		// The coordination node is printed after the words with the label NA and one con link per
		// conjunct or connective.
		assertTrue(out, out.contains("&5\n pos: NA\n con #1\n con #2\n con #3\n"));
		// the NONE token is dropped and the words after it numbered again
		assertTrue(out, out.contains("3\nroot 1\n"));
		assertTrue(out, out.contains("#3 leave\n pos: VB\n adj #2\n"));
	}

	@Test
	public void evalCountsLinksAndRootsAgainstGold() throws Exception {
		String same = "The dog barked .\n";
		String dt = "#0 The\n spine: a_( DT^ )\n";
		String period = "#3 .\n spine: a_( .^ )\n";
		// the parser gives The->dog, dog->barked, .->barked with barked the root
		File gold = tmp.newFile("gold.snf");
		// Both gold sentences use the same words. d1 matches The->dog, dog->barked and root
		// barked, but has .->dog, giving 3. d2 matches only The->dog and .->barked, giving 2. That
		// is 5 of 8, so each word's head, the root included, counts as a link. Only d1 has the
		// right root, giving 1 of 2.
		Files.writeString(gold.toPath(),
			"d1\n" + same + "root 2\n" + dt + "#1 dog\n spine: a_( NP NN^ )\n att #0\n att #3\n"
			+ "#2 barked\n spine: a_( S ( VP VBD^ ) )\n att #1\n" + period + "\n"
			+ "d2\n" + same + "root 1\n" + dt + "#1 dog\n spine: a_( NP NN^ )\n att #0\n att #2\n"
			+ "#2 barked\n spine: a_( S ( VP VBD^ ) )\n att #3\n" + period);
		String out = run("eval", gold.getPath());
		assertEquals("links: 5 matched of 8 gold, 8 hypothesised\n"
			+ "roots: 1 matched of 2 gold, 2 hypothesised\n"
			+ "sentences with all roots matched: 1 of 2\n", out);
	}

	@Test
	public void evalScoresOnlyTheFirstTreeWhenDecodingStopsEarly() throws Exception {
		// 1004 words: decoding stops after 999 joins, and the gold root is outside the first tree
		String[] words = {"The", "dog", "barked", "."}, tags = {"DT", "NN", "VBD", "."};
		StringBuilder text = new StringBuilder(), nodes = new StringBuilder();
		// The four words and their tags repeat in turn; the last word ends the text line instead
		// of a space.
		for (int i = 0; i < 1004; i++) {
			text.append(words[i % 4] + (i < 1003 ? " " : "\n"));
			nodes.append("#" + i + " " + words[i % 4] + "\n spine: a_( " + tags[i % 4] + "^ )\n");
		}
		// All the links come after the node of word 1003, so the reader gives them to that word:
		// it heads all 1003 other words and is the root.
		for (int i = 0; i < 1003; i++)
			nodes.append(" att #" + i + "\n");
		File gold = tmp.newFile("long.snf");
		Files.writeString(gold.toPath(), "long\n" + text + "root 1003\n" + nodes);
		assertEquals("links: 0 matched of 1004 gold, 2 hypothesised\n"
			+ "roots: 0 matched of 1 gold, 1 hypothesised\n"
			+ "sentences with all roots matched: 0 of 1\n", run("eval", gold.getPath()));
	}
}
