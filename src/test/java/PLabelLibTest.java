/*
 * Checks the label table: IDs handed out in the order labels are first seen, the IOB target list
 * saved to a file and loaded back into a reset table, and the text form of PSentence. Each test
 * resets both word and label tables first and also empties the target list, so no test sees labels
 * or targets left over from another.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import java.io.File;
import java.util.Arrays;
import java.util.Vector;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

// Label table, IOB targets and PSentence
public class PLabelLibTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Before
	public void init() {
		PWordLib.init();
		PLabelLib.init();
		PLabelLib.target.clear();
	}

	@Test
	public void labelIdsFollowFirstSight() {
		assertEquals(0, PLabelLib.getLabelID("NN"));
		assertEquals(1, PLabelLib.getLabelID("B-NP"));
		assertEquals(0, PLabelLib.getLabelID("NN"));
		assertSame(PLabelLib.getPLabel("B-NP"), PLabelLib.id2label.get(1));
		assertEquals("B-NP", PLabelLib.getLabel(1));
		assertEquals(2, PLabelLib.getSize());
	}

	@Test
	public void targetsKeepIobLabelsAndLoadBack() throws Exception {
		// Of these seven labels the test expects only B-NP, O, I-NP and O-X as targets, in the
		// order they were first seen; NN, OTHER and BNP are left out.
		for (String l : new String[] {"NN", "B-NP", "O", "OTHER", "I-NP", "O-X", "BNP"})
			PLabelLib.getPLabel(l);
		PLabelLib.setupTargets();
		assertEquals("[B-NP, O, I-NP, O-X]", PLabelLib.target.toString());
		File fn = tmp.newFile("targets.txt");
		PLabelLib.saveTargets(fn.getPath());
		// The table is reset before loading, so the assertSame below proves that loaded targets
		// are the table's own PLabel instances.
		PLabelLib.init();
		PLabelLib.target.clear();
		PLabelLib.loadTargets(fn.getPath());
		assertEquals("[B-NP, O, I-NP, O-X]", PLabelLib.target.toString());
		assertSame(PLabelLib.getPLabel("I-NP"), PLabelLib.target.get(2));
	}

	@Test
	public void sentenceTakesWordsTagsAndIob() {
		PSentence sen = new PSentence(new Vector<String>(Arrays.asList("The", "Dog", "barked")),
			new Vector<String>(Arrays.asList("DT", "NNP", "VBD")),
			new Vector<String>(Arrays.asList("B-NP", "I-NP", "O")));
		// Each line holds the word, its table form, its POS tag and its IOB tag; "The" at position
		// 0 has the table form "the", while "Dog" at position 1 keeps its capital.
		assertEquals("The the DT B-NP\nDog Dog NNP I-NP\nbarked barked VBD O\n", sen.toString());
		assertSame(PLabelLib.getPLabel("NNP"), sen.pos[1]);
		assertSame(PLabelLib.getPLabel("O"), sen.tag[2]);
		// untagged: no IOB tags to print
		sen = new PSentence(new Vector<String>(Arrays.asList("barked")), new Vector<String>(Arrays.asList("VBD")));
		// With no IOB tags given, the fourth column prints as "null".
		assertEquals("barked barked VBD null\n", sen.toString());
	}
}
