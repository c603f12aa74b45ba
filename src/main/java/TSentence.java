import java.util.Hashtable;
import java.util.Vector;

// Words and gold POS tags of a sentence, with its gold tree when it comes from a treebank
public class TSentence {
	public String info;
	public Vector<PWord> word = new Vector<PWord>();
	public Vector<PLabel> goldpos;
	public Vector<TGoldTree> goldtree;
	public TGoldTree goldroot;

	/**
	 * Untagged input: no gold tree.
	 */
	public TSentence(String info, Vector<String> words, Vector<PLabel> tags) {
		this.info = info;
		goldpos = tags;
		// tags must hold at least as many entries as words; each word is numbered by its position.
		for (int i = 0; i < words.size(); i++)
			word.add(PWordLib.getPWord(words.get(i), i, tags.get(i).lbl));
	}

	/**
	 * Builds the gold tree from node lines: "#i word" with its " spine: ..." line, or "&i" for a
	 * coordination node, each followed by its child links "att #j", "adj #j" or "con #j". Empty
	 * elements (label NONE) are dropped and the words numbered again from 0; goldtree holds word i
	 * at index i, the coord nodes after.
	 */
	public TSentence(String info, String text, String root, Vector<String> trees) {
		this.info = info;
		String[] tokens = text.split(" ");
		Hashtable<String, TGoldTree> nodes = new Hashtable<String, TGoldTree>();
		Vector<TGoldTree> coords = new Vector<TGoldTree>();
		Vector<String[]> links = new Vector<String[]>();
		String id = null;
		for (int i = 0; i < trees.size(); i++) {
			// At most two pieces, so sp[1] keeps the rest of the line, spaces included.
			String[] sp = trees.get(i).trim().split(" ", 2);
			// A "#i" line only sets the id; its node is made at the spine line that follows.
			if (sp[0].startsWith("#")) {
				id = sp[0].substring(1);
			} else if (sp[0].startsWith("&")) {
				id = sp[0].substring(1);
				TGoldTree node = new TGoldTree(sp[0]);
				node.setIdx(Integer.parseInt(id));
				nodes.put(id, node);
				coords.add(node);
			} else if (sp[0].equals("spine:")) {
				TGoldTree node = new TGoldTree(sp[1]);
				int idx = Integer.parseInt(id);
				// idx indexes the raw tokens, before empty elements are dropped.
				node.setLex(idx, tokens[idx]);
				nodes.put(id, node);
			} else {
				// Links take the id of the latest node line; substring strips the "#" or "&" of
				// the child.
				links.add(new String[] {id, sp[0], sp[1].substring(1)});
			}
		}

		// children stand by their side of the parent, in the order they are listed
		for (int i = 0; i < links.size(); i++) {
			TGoldTree parent = nodes.get(links.get(i)[0]);
			TGoldTree child = nodes.get(links.get(i)[2]);
			String link = links.get(i)[1];
			// Links are resolved only after every node exists, so a child may be listed after its
			// parent's links.
			child.parentPT = parent;
			if (parent.coord) {
				child.uplink = link.equals("con") ? TPartTree.CONJUNCT : TPartTree.CONNECTIVE;
			} else {
				child.uplink = link.equals("adj") ? TPartTree.ADJOIN : TPartTree.ATTACH;
			}
			// Coord children always go left, so a coord node has no right children.
			if (parent.coord || child.anchorIdx < parent.anchorIdx) parent.leftChild.add(child);
			else parent.rightChild.add(child);
		}

		boolean[] empty = new boolean[tokens.length];
		goldtree = new Vector<TGoldTree>();
		goldpos = new Vector<PLabel>();
		for (int i = 0; i < tokens.length; i++) {
			// Every token needs a "#i" node with a spine line, or node is null here.
			TGoldTree node = nodes.get("" + i);
			empty[i] = node.label.lbl.equals("NONE");
			if (!empty[i]) goldtree.add(node);
		}
		// The empty flags are indexed by raw token, and renumbering by setIdx comes only after
		// this.
		for (TGoldTree node : nodes.values()) node.removeEmpty(empty);
		goldtree.addAll(coords);
		for (int i = 0; i < goldtree.size(); i++) {
			TGoldTree node = goldtree.get(i);
			// Coord nodes are numbered after the words: five words put the first coord node at 5.
			node.setIdx(i);
			if (!node.coord) {
				goldpos.add(node.label);
				// New indexes are used, so a word after a dropped token moves down one.
				word.add(PWordLib.getPWord(node.anchorWord.word, i, node.label.lbl));
			}
		}
		// root is an id as written in the file, the raw number of a word or a "&" node.
		goldroot = nodes.get(root);
	}
}
