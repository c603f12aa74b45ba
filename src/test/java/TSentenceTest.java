/*
 * Reads data/example.snf through TRawSnfData and TData and checks the gold trees that TSentence
 * builds. These cover which side of its parent a child stands on and in what order, the link
 * types, where a coordination node sits and what collectDep gives for it, and how an empty element
 * is dropped and the words after it renumbered. The tables are reset and the file is read again
 * before each test.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Hashtable;
import java.util.Vector;

import org.junit.Before;
import org.junit.Test;

// The gold trees that the treebank reader builds from data/example.snf
public class TSentenceTest {
	private TData data;

	@Before
	public void read() {
		PWordLib.init();
		PLabelLib.init();
		data = new TData(new TRawSnfData("data/example.snf"));
	}

	@Test
	public void linksStandBySideInSentenceOrder() {
		TSentence sen = data.senset.get(1);   // He will eat the apple .
		TGoldTree eat = sen.goldtree.get(2);
		assertSame(eat, sen.goldroot);
		// The root is never the child in a link, so its uplink is never set.
		assertNull(eat.uplink);
		// Words 0 (att) and 1 (adj) come before "eat" and go left; words 4 and 5 go right in the
		// order the file lists them.
		assertEquals(2, eat.leftChild.size());
		assertSame(sen.goldtree.get(0), eat.leftChild.get(0));
		assertSame(TPartTree.ATTACH, eat.leftChild.get(0).uplink);
		assertSame(sen.goldtree.get(1), eat.leftChild.get(1));
		assertSame(TPartTree.ADJOIN, eat.leftChild.get(1).uplink);
		assertSame(eat, eat.leftChild.get(1).parentPT);
		assertSame(sen.goldtree.get(4), eat.rightChild.get(0));
		assertSame(sen.goldtree.get(5), eat.rightChild.get(1));
		assertEquals("MD", sen.goldpos.get(1).lbl);
		assertEquals("he", sen.word.get(0).word);
	}

	@Test
	public void coordinationNodeHoldsConjunctsAndConnective() {
		TSentence sen = data.senset.get(2);   // He ate and drank .
		TGoldTree coord = sen.goldroot;
		assertTrue(coord.coord);
		// Five words plus one coordination node; coordination nodes are added after all the words,
		// so it is at index 5 and takes 5 as its anchor index.
		assertEquals(6, sen.goldtree.size());
		assertSame(coord, sen.goldtree.get(5));
		assertEquals(5, coord.anchorIdx);
		// Every child of a coordination node is put on its left list, whatever its position.
		assertEquals(0, coord.rightChild.size());
		assertSame(TPartTree.CONJUNCT, coord.leftChild.get(0).uplink);
		assertSame(TPartTree.CONNECTIVE, coord.leftChild.get(1).uplink);
		assertSame(TPartTree.CONJUNCT, coord.leftChild.get(2).uplink);
		assertEquals(3, coord.leftChild.get(2).anchorIdx);
		// the connective depends on the conjunct after it, the conjuncts are roots
		Hashtable<Integer, Integer> deps = new Hashtable<Integer, Integer>();
		// One link slot for each of the five words; the coordination node is given -1 as its head.
		Vector<Byte> links = new Vector<Byte>();
		links.setSize(5);
		coord.collectDep(-1, deps, links, TPartTree.UNKNOWN);
		assertEquals(Integer.valueOf(3), deps.get(2));
		assertEquals(Integer.valueOf(-1), deps.get(1));
		assertEquals(Integer.valueOf(-1), deps.get(3));
	}

	@Test
	public void emptyElementIsDroppedAndWordsNumberedAgain() {
		TSentence sen = data.senset.get(3);   // She wanted *-1 to leave .
		// The six tokens lose the NONE one, so "to" moves from index 3 to 2 and "leave" from 4 to
		// 3.
		assertEquals(5, sen.word.size());
		assertEquals(5, sen.goldtree.size());
		assertEquals("to", sen.word.get(2).word);
		TGoldTree leave = sen.goldtree.get(3);
		assertEquals(3, leave.anchorIdx);
		// After renumbering, the left child of "leave" is "to", and its anchor index is updated to
		// match.
		assertEquals(1, leave.leftChild.size());
		assertSame(sen.goldtree.get(2), leave.leftChild.get(0));
		assertEquals(2, leave.leftChild.get(0).anchorIdx);
		assertSame(sen.goldroot, leave.parentPT);
	}
}
