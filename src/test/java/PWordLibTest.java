/*
 * Checks PWordLib's word table and lexicon loaders: when a word is lower-cased, how normalize
 * copies the norm of the lower-case entry, a saved table loading back with its flags and IDs, and
 * the adjective, verb and verb-family files read from a temporary folder. The word table is reset
 * before each test.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

// Word table and lexicon loaders of PWordLib
public class PWordLibTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Before
	public void init() {
		PWordLib.init();
	}

	@Test
	public void firstWordIsLowercasedOnlyWhenPlain() {
		// At position 0 only the plain "The" is lowered; "Iraq" tagged NNP, the all-capital "NASA"
		// and "A4" with a digit stay as they are, even though NASA and A4 are tagged NN.
		assertEquals("the", PWordLib.getPWord("The", 0, "DT").word);
		// At position 1 the same word keeps its capital.
		assertEquals("The", PWordLib.getPWord("The", 1, "DT").word);
		assertEquals("Iraq", PWordLib.getPWord("Iraq", 0, "NNP").word);
		assertEquals("NASA", PWordLib.getPWord("NASA", 0, "NN").word);
		assertEquals("A4", PWordLib.getPWord("A4", 0, "NN").word);
		assertFalse(PWordLib.getPWord("The", 0, "DT").hasupper);
	}

	@Test
	public void normalizeTakesTheLowercaseEntry() {
		// The lower-case entry is given its own norm before the capitalised entry exists, so that
		// norm can only reach "The" through normalize.
		PWordLib.getPWord("the", 1, "DT").norm = "the-norm";
		PWord cap = PWordLib.getPWord("The", 1, "DT");
		assertTrue(cap.hasupper);
		PWordLib.normalize();
		assertEquals("the-norm", cap.norm);
		assertFalse(cap.hasupper);
	}

	@Test
	public void savedWordLibLoadsBack() throws Exception {
		// The three words cover a hyphen, a capital with a norm set by hand, and a number, so each
		// flag is checked after the reload.
		PWordLib.getPWord("well-known", 1, "JJ");
		PWordLib.getPWord("McDonald", 1, "NNP").norm = "mcdonald";
		PWordLib.getPWord("1999", 1, "CD");
		File fn = tmp.newFile("words.txt");
		PWordLib.saveWordLib(fn.getPath());
		PWordLib.init();
		PWordLib.loadWordLib(fn.getPath());
		// The reloaded words keep their IDs 0, 1 and 2 in the order they were first added.
		assertEquals(3, PWordLib.getSize());
		PWord hy = PWordLib.getPWord(0), mc = PWordLib.getPWord(1), nm = PWordLib.getPWord(2);
		assertEquals("well-known", hy.word);
		assertTrue(hy.hashyphen && hy.hasletter && !hy.hasupper && !hy.hasnumber);
		assertEquals("mcdonald", mc.norm);
		assertTrue(mc.hasupper);
		assertEquals("1999", nm.norm);
		assertTrue(nm.hasnumber && !nm.hasletter);
		assertEquals(1, PWordLib.getWordID("McDonald"));
	}

	@Test
	public void lexiconsLoad() throws Exception {
		File adj = tmp.newFile("adj.txt"), verb = tmp.newFile("verb.txt"), fam = tmp.newFile("fam.txt");
		// In the adjective file the test expects two entries, with "to" taken from the line "to
		// extra".
		Files.writeString(adj.toPath(), "will\nto extra\n");
		Files.writeString(verb.toPath(), "ate eat\nwent go\n");
		// A family name is the rest of the line after the stem, and a name seen again reuses its
		// ID: "food verbs" gets 0, "motion" gets 1, and "dine" also gets 0.
		Files.writeString(fam.toPath(), "eat food verbs\ngo motion\ndine food verbs\n");
		PWordLib.loadAdjLex(adj.getPath());
		PWordLib.loadVerbLex(verb.getPath());
		PWordLib.loadVerbFam(fam.getPath());
		assertEquals(2, PWordLib.adjlex.size());
		assertTrue(PWordLib.adjlex.contains("to"));
		assertEquals("go", PWordLib.verb2stem.get("went"));
		assertEquals(2, PWordLib.verbclass.size());
		assertEquals("food verbs", PWordLib.verbclass.get(0));
		assertEquals(Integer.valueOf(0), PWordLib.stem2class.get("eat"));
		assertEquals(Integer.valueOf(1), PWordLib.stem2class.get("go"));
		assertEquals(Integer.valueOf(0), PWordLib.stem2class.get("dine"));
	}
}
