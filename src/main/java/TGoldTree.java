/*
 * Builds tree nodes from parenthesised strings and answers queries over the linked tree. The
 * constructor reads only one node's labels. Callers fill in parentPT, uplink, head, the anchor and
 * the children afterwards. removeEmpty prunes flagged children, hasGoldParent tests a proposed
 * parent and link, and collectDep fills a head table. Coordination nodes carry no labels, so
 * several methods climb through them or search their conjuncts. Links are compared by identity
 * with the TPartTree constants.
 */
import java.util.Hashtable;
import java.util.Vector;

public class TGoldTree {

    public TSentence sentence;
  
    public boolean coord;
    public PLabel toplabel;
    
    public PLabel label;
    public TGoldTree parentPT;
    public Byte uplink;
    public boolean head;
    public int anchorIdx;
    public PWord anchorWord;
    public Vector<TGoldTree> leftChild, rightChild;

    /**
     * The first character picks the case, and anything other than "a" or "b" becomes a label-less
     * coordination node. Otherwise the first two characters are dropped, parentheses are blanked
     * and the rest is split on whitespace. A label taken from a token drops its final character.
     * Example: "a (NP NNx)" gives the tokens NP and NNx, so toplabel is NP and label is NN.
     */
    public TGoldTree(String tree) {
	leftChild = new Vector<TGoldTree>();
	rightChild = new Vector<TGoldTree>();
	String tcode = tree.substring(0,1);
	if (tcode.equals("a") || tcode.equals("b")) {	    
	    coord = false;
	    tree = tree.substring(2);
	    tree = tree.replace('(',' ');
	    tree = tree.replace(')',' ');
	    tree = tree.trim();
	    String[] body = tree.split("[\\s]+");
	    if (tcode.equals("a")) {
		// get labels
		if (body.length == 1) {
		    String o_word = body[0];
		    String o_pos = o_word.substring(0, o_word.length() - 1);
		    toplabel = PLabelLib.getPLabel(o_pos);
		    label = toplabel;
		} else {
		    String t_pos = body[body.length - 2];
		    // When the second-to-last token is VP, the first token supplies toplabel.
		    if (t_pos.equals("VP")) { t_pos = body[0]; }
		    toplabel = PLabelLib.getPLabel(t_pos);
		    String o_word = body[body.length - 1];
		    String o_pos = o_word.substring(0, o_word.length() - 1);
		    label = PLabelLib.getPLabel(o_pos);
		}
	    } else { // case of "b"
		toplabel = PLabelLib.getPLabel("S");
		String o_word = body[body.length - 1];
		// A last token ending in * is passed over for the one before it.
		if (o_word.endsWith("*")) {
		    o_word = body[body.length - 2];
		}
		String o_pos = o_word.substring(0, o_word.length() - 1);
		label = PLabelLib.getPLabel(o_pos);
	    }
	} else {
	    // coordination node
	    coord = true;
	}
    }

    public TGoldTree() {
    }


    public void setIdx(int idx) {
	anchorIdx = idx;
    }

    public void setLex(int idx, String thetag) {
	anchorIdx = idx;
	anchorWord = PWordLib.getPWord(thetag, 1, "X");
    }
    public void setSentence(TSentence sen) { 
	sentence = sen; 
    }

    /**
     * Removes direct children whose anchorIdx is flagged in hmempty, but coordination children are
     * kept without a lookup. The index steps back after each removal so that the element shifted
     * into the slot is still checked. Grandchildren are not visited.
     */
    public void removeEmpty(boolean[] hmempty) {
	for (int c = 0; c < leftChild.size(); c++) {
	    if ((leftChild.get(c)).coord) continue;
	    if (hmempty[(leftChild.get(c)).anchorIdx] == true) {
		leftChild.removeElementAt(c);
		c--;
	    }
	}
	for (int c = 0; c < rightChild.size(); c++) {
	    if ((rightChild.get(c)).coord) continue;
	    if (hmempty[(rightChild.get(c)).anchorIdx] == true) {
		rightChild.removeElementAt(c);
		c--;
	    }
	}
    }

    /**
     * An ATTACH or ADJOIN node matches only its direct parent, and only with the same link. Any
     * other node climbs past coordination ancestors to the first plain one, u, whose anchor (0 if
     * there is none) picks the nearest conjunct under the topmost coordination passed. The first
     * one found wins ties. Example: anchor 5 with conjuncts at 2 and 7 picks 7. For ATTACH, u must
     * be top and this node must be that conjunct. Otherwise top must be that conjunct and this
     * node must be another one.
     */
    public boolean hasGoldParent(TGoldTree top, Byte uplink) {
	if (this.uplink == null) return false;
	if (this.uplink == TPartTree.ATTACH ||
	    this.uplink == TPartTree.ADJOIN) {
	    if (this.parentPT == top &&
		this.uplink == uplink) return true;
	    else return false;
	}

	TGoldTree u = this.parentPT;
	TGoldTree prev = null;
	while (u != null) {
	    if (!(u.coord)) break;
	    prev = u;
	    u = u.parentPT;
	}
	if (uplink == TPartTree.ATTACH) {
	    if (u != top) return false;
	}

	int anchor = 0;
	if (u != null) anchor = u.anchorIdx;
	Vector<TGoldTree> singles = new Vector<TGoldTree>();
	prev.collectSingles(singles);
	int mindist = 10000;
	TGoldTree single = null;
	for (int s = 0; s < singles.size(); s++) {
	    TGoldTree ae = singles.get(s);
	    int dist = Math.abs(anchor - ae.anchorIdx);
	    if (dist < mindist) {
		mindist = dist; single = ae;
	    }
	}

	if (uplink == TPartTree.ATTACH) {
	    if (this == single) return true;
	    else return false;
	} else {
	    if (single == top && this != single) {
		return true;
	    } else { return false; }
	}	
    }

    /**
     * Depth-first over the left then the right children: it descends into nested coordination
     * nodes and adds CONJUNCT-linked children.
     */
    private void collectSingles(Vector<TGoldTree> single) {
	for (int c = 0; c < leftChild.size(); c++) {
	    TGoldTree ae = leftChild.get(c);
	    if (ae.coord) {
		ae.collectSingles(single);
	    } else if (ae.uplink == TPartTree.CONJUNCT) {
		single.add(ae);
	    }
	}
	for (int c = 0; c < rightChild.size(); c++) {
	    TGoldTree ae = rightChild.get(c);
	    if (ae.coord) {
		ae.collectSingles(single);
	    } else if (ae.uplink == TPartTree.CONJUNCT) {
		single.add(ae);
	    }
	}
    }

    /**
     * A head node's prefix replaces the indent with "--". Under a coordination parent "~~" marks a
     * connective and "==" any other link, while under a plain parent "->" marks ATTACH and "=>"
     * any other link. Children receive upspace plus two spaces, not myspace, so markers do not
     * pile up.
     */
    public void display(StringBuffer s, String upspace) {
	String myspace = upspace;
	if (parentPT != null) {
	    if (head) myspace = "--";
	    else if (parentPT.coord) {
		if (uplink == TPartTree.CONNECTIVE) {
		    myspace += "~~";
		} else {
		    myspace += "==";
		}
	    } else {
		if (uplink == TPartTree.ATTACH) {
		    myspace += "->";
		} else {
		    myspace += "=>";
		}
	    }
	}

	if (coord) {
	    s.append(myspace);
	    s.append(" &");
	    s.append("\n");
	    
	    for (int c = 0 ; c < leftChild.size(); c ++) {
		(leftChild.get(c)).display(s, upspace+"  ");
	    }
	} else {
	    for (int c = 0 ; c < leftChild.size(); c ++) {
		(leftChild.get(c)).display(s, upspace+"  ");
	    }
	    s.append(myspace);
	    s.append(" #" + anchorIdx);
	    s.append(" " + label);
	    s.append(" " + anchorWord);
	    s.append("\n");

	    for (int c = 0 ; c < rightChild.size(); c ++) {
		(rightChild.get(c)).display(s, upspace+"  ");
	    }
	}
    }

    public void trimToSize() {
	leftChild.trimToSize();
	rightChild.trimToSize();
	for (int c =0; c <leftChild.size(); c++) {
	    leftChild.get(c).trimToSize();
	}
	for (int c =0; c <rightChild.size(); c++) {
	    rightChild.get(c).trimToSize();
	}
    }

    /**
     * Non-coordination nodes record the incoming head in deps and uplink at their own index in
     * links, which must already be long enough because setElementAt does not grow it. ATTACH and
     * ADJOIN children are headed by this node, and CONJUNCT children pass the incoming head
     * through. Other left children are headed by a nearby conjunct. Right conjuncts and
     * connectives only log a message, and their subtrees are not recorded.
     */
    public void collectDep(int anchorIdx, 
			   Hashtable<Integer,Integer> deps, 
			   Vector<Byte> links, 
			   Byte uplink) {

	if (!coord) {
	    deps.put(this.anchorIdx, anchorIdx);
	    links.setElementAt(uplink, this.anchorIdx);
	}

	for (int c = 0; c < leftChild.size(); c++) {
	    TGoldTree ae = leftChild.get(c);

	    Byte link = ae.uplink;	    
	    if (link == TPartTree.ATTACH ||
		link == TPartTree.ADJOIN) {		
		ae.collectDep(this.anchorIdx, deps, links, link);
	    } else if (link == TPartTree.CONJUNCT) {
		ae.collectDep(anchorIdx, deps, links, link);
	    } else {
		int conj_idx = getDepConjIdx(c);
		ae.collectDep(conj_idx, deps, links, link);
	    }
	}

	for (int c = 0; c < rightChild.size(); c++) {
	    TGoldTree ae = rightChild.get(c);

	    Byte link = ae.uplink;	    
	    if (link == TPartTree.ATTACH ||
		link == TPartTree.ADJOIN) {		
		ae.collectDep(this.anchorIdx, deps, links, link);
	    } else if (link == TPartTree.CONJUNCT) {
		PDebug.println("*** CONJ IN RIGHTCHILD OF GOLD ***");
	    } else if (link == TPartTree.CONNECTIVE) {
		PDebug.println("*** CONJ IN RIGHTCHILD OF GOLD ***");
	    }	    
	}
    }

    /**
     * Tries the later left children first, then the earlier ones. Example: conjunct, connective,
     * conjunct with prev 1 returns the third child's anchor. The result is -1 if no conjunct is
     * found.
     */
    private int getDepConjIdx(int prev) {
	for ( int c = prev + 1; c < leftChild.size(); c++) {
	    if (leftChild.get(c).uplink == TPartTree.CONJUNCT) {
		return leftChild.get(c).anchorIdx;
	    }	    
	}
	for ( int c = prev - 1; c >= 0; c--) {
	    if (leftChild.get(c).uplink == TPartTree.CONJUNCT) {
		return leftChild.get(c).anchorIdx;
	    }	    
	}
	PDebug.println("*** CANNOT FIND CONJUNCT IN COORD ***");
	return -1;
    }



}
