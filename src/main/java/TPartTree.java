/*
 * Represents a node of a partial tree: an anchor word with labels, ordered left and right
 * children, and for each side a parallel vector of link types. addOnLeft and addOnRight grow a
 * node, widen its reef span and track adjoining state. dupPT and dupPath copy nodes so a
 * derivation can change without altering the shared original. restoreCoord then turns INCJUNCT
 * links into numbered coordination nodes, and collectDep or displayLTB walk the result to emit
 * heads and per-index text.
 */
import java.util.Hashtable;
import java.util.Vector;

public class TPartTree {

    /**
     * Links are compared with ==, so a stored link matches only when it is one of these exact
     * objects. An equal Byte created elsewhere would not match.
     */
    public static final Byte ATTACH = new Byte("1");
    public static final Byte ADJOIN = new Byte("2");
    public static final Byte INCJUNCT = new Byte("3");
    public static final Byte PROJECTION = new Byte("4");
    public static final Byte CONNECTIVE = new Byte("5");
    public static final Byte CONJUNCT = new Byte("6");
    public static final Byte SELF = new Byte("7");
    public static final Byte UNKNOWN = new Byte("0");

    public static final String STRATT = "T";
    public static final String STRADJ = "A";
    public static final String STRCON = "C";
    public static final String STRCHK = "K";
    public static final String STRHLF = "F";

    public static final boolean LEFT = false;
    public static final boolean RIGHT = true;
    public static final int NOADJ = -1;

    public static final boolean ASLEEP = false;
    public static final boolean ACTIVE = true;

    public static final int PSEUDOROOT = -1;

    public static final int NORMAL = 0;
    public static final int COORD = 1;

    public TSentence sentence;
    public TReef reef;

    public boolean anchored;
    public boolean gold;
    public int ptloss;

    public int nodetype = NORMAL;

    public PLabel toplabel;
    public PLabel label;
    public int anchorIdx;
    public PWord anchorWord;
    /**
     * Each addOnLeft moves the left bound to the new child's, so index 0 of leftChild is nearest
     * the anchor and display walks that vector backwards. Each link vector holds the link of the
     * child at the same index.
     */
    public Vector<TPartTree> leftChild, rightChild;
    public Vector<Byte> leftLink, rightLink;

    // adj state
    public int leftadj;
    /**
     * leftadj and rightadj hold the index of the last adjoined child on each side, or NOADJ. The
     * status fields say whether that side is ASLEEP or ACTIVE.
     */
    public int rightadj;

    public boolean leftstatus;
    public boolean rightstatus;

    public Vector<TPartTree> component;
    public TFeatTmpl tmpl;
    public Vector<String> feature;
    public float score;
    public TGoldTree goldpath;

    public TPartTree() {
    }

    public TPartTree(TSentence sen, TReef r,
		     PLabel label, int anchorIdx) {
	sentence = sen;
	this.reef = r;
	anchored = true;
	gold = false;
	ptloss = 0;
	this.label = label;
	toplabel = label;
	this.anchorIdx = anchorIdx;
	anchorWord = sen.word.get(anchorIdx);
	leftChild = new Vector<TPartTree>();
	rightChild = new Vector<TPartTree>();
	leftLink = new Vector<Byte>();
	rightLink = new Vector<Byte>();
	// adj state
	leftadj = NOADJ;
	rightadj = NOADJ;
	component = new Vector<TPartTree>();
	tmpl = null; feature = new Vector<String>();
	score = 0;
	goldpath = null;
    }

    /**
     * Shallow copy: the child, link and component vectors are new, but they hold the same child
     * nodes, and tmpl, feature and goldpath are shared.
     */
    public static TPartTree dupPT(TPartTree oldie) {
	TPartTree son = new TPartTree();
	son.sentence = oldie.sentence;
	son.reef = oldie.reef;
	son.anchored = oldie.anchored;
	son.gold = oldie.gold;
	son.ptloss = oldie.ptloss;
	son.label = oldie.label;
	son.anchorIdx = oldie.anchorIdx;
	son.anchorWord = oldie.anchorWord;
	// children are shared but vectors are different
	if (oldie.leftChild != null) {
	    son.leftChild = (Vector<TPartTree>)oldie.leftChild.clone();
	    son.rightChild = (Vector<TPartTree>)oldie.rightChild.clone();
	    son.leftLink = (Vector<Byte>)oldie.leftLink.clone();
	    son.rightLink = (Vector<Byte>)oldie.rightLink.clone();
	}
	// adj state is copied
	son.leftadj = oldie.leftadj;
	son.leftstatus = oldie.leftstatus;
	son.rightadj = oldie.rightadj;
	son.rightstatus = oldie.rightstatus;
	if (oldie.component != null) {
	    son.component = (Vector<TPartTree>)oldie.component.clone();
	}
	// pointers are copied
	son.tmpl = oldie.tmpl;
	son.feature = oldie.feature;
	son.score = oldie.score;
	son.goldpath = oldie.goldpath;
	return son;
    }

    /**
     * Copies the chain from deriv[actpos] onward into resultderiv in the same order. resultderiv
     * must hold exactly actpos entries on entry, so that resultderiv.get(actpos+1) is the next
     * entry's copy. Each copy gets fresh child and link vectors in which the next entry, if it is
     * a child, is swapped for its copy. The path thus becomes private while side subtrees stay
     * shared.
     */
    public static void dupPath(Vector<TPartTree> deriv, 
			int actpos, 
			Vector<TPartTree> resultderiv) {
	TPartTree father = deriv.get(actpos);
	TPartTree dupfather = dupPT(father);
	resultderiv.add(dupfather);
	// go up to find desc
	TPartTree desc = null;
	TPartTree dupdesc = null;
	if (actpos + 1 < deriv.size()) {
	    dupPath(deriv, actpos+1, resultderiv);
	    desc = deriv.get(actpos+1);	    
	    dupdesc = resultderiv.get(actpos+1);
	}
	// have duplicate father to use desc to direct dup
	// switch desc children to dup node
	dupfather.leftChild = new Vector<TPartTree>();
	dupfather.leftLink = new Vector<Byte>();
	for (int c = 0; c < father.leftChild.size(); c++) {
	    TPartTree short_son = (father.leftChild.get(c));
	    dupfather.leftLink.add(father.leftLink.get(c));
	    if (short_son != desc) {
		dupfather.leftChild.add(short_son);
	    } else {
		dupfather.leftChild.add(dupdesc);
	    }
	}
	dupfather.rightChild = new Vector<TPartTree>();
	dupfather.rightLink = new Vector<Byte>();
	for (int c = 0; c < father.rightChild.size(); c++) {
	    TPartTree short_son = (father.rightChild.get(c));
	    dupfather.rightLink.add(father.rightLink.get(c));
	    if (short_son != desc) {
		dupfather.rightChild.add(short_son);
	    } else {
		dupfather.rightChild.add(dupdesc);
	    }
	}
    }

    /**
     * The reef span now ends at the child's right bound. An ADJOIN records the child's index and
     * puts the right side to sleep. An active left side loses its adjoin index.
     */
    public void addOnRight(TPartTree c, Byte link) {
	rightChild.add(c);
	rightLink.add(link);
	reef = new TReef(reef.leftbound, c.reef.rightbound);
	if (link == ADJOIN) {
	    rightadj = rightChild.size() - 1;
	    rightstatus = ASLEEP;
	}
	if (leftstatus ==ACTIVE) {
	    leftadj = NOADJ;
	}
    }

    public void addOnLeft(TPartTree c, Byte link) {
	leftChild.add(c);
	leftLink.add(link);
	reef = new TReef(c.reef.leftbound, reef.rightbound);
	if (link == ADJOIN) {
	    leftadj = leftChild.size() - 1;
	    leftstatus = ASLEEP;
	}
	if (rightstatus ==ACTIVE) {
	    rightadj = NOADJ;
	}
    }

    // verify the status of adjoining:
    // marks the left (oldstatus true) or right (oldstatus false) adjoining
    // side active when chd is the child adjoined there
    public void checkAdjStatus(TPartTree chd, boolean oldstatus) {
	// A side is only ever set to ACTIVE, and only while the recorded index still holds chd with an
	// ADJOIN link.
	if (oldstatus == true) {
	    if (leftadj != NOADJ) {
		if (leftChild.get(leftadj) == chd &&
		    leftLink.get(leftadj) == ADJOIN) {
		    leftstatus = true;
		}
	    }
	} else {
	    if (rightadj != NOADJ) {
		if (rightChild.get(rightadj) == chd &&
		    rightLink.get(rightadj) == ADJOIN) {
		    rightstatus = true;
		}
	    }
	}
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

    private void computeScore(PFeatLib flb) {
	score = flb.getScore(feature);	
    }

    /**
     * Left children are printed farthest first, so lines follow word order and each level indents
     * two more spaces.
     */
    public void display(StringBuffer s, String upspace) {
	String myspace = upspace;
	for (int c = leftChild.size()-1 ; c >= 0; c --) {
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

    /**
     * Stores one text block per node in list at its anchorIdx, growing the list when needed, then
     * recurses. Plain nodes list each child as adj or att. Coordination nodes list their left
     * children as con. Two nodes sharing an anchorIdx overwrite each other's block.
     */
    public void displayLTB(Vector<String> list) {
	StringBuffer s = new StringBuffer();
	if (nodetype == NORMAL) {
	    s.append("#" + anchorIdx + " " + anchorWord + "\n");
	    s.append(" pos: " + label + "\n");
	    for (int c = leftChild.size()-1; c >= 0; c--) {
		TPartTree ae = leftChild.get(c);
		if (leftLink.get(c) == ADJOIN) {
		    s.append(" adj #" + ae.anchorIdx);
		} else {
		    s.append(" att #" + ae.anchorIdx);
		}
		s.append("\n");
	    }
	    for (int c = 0; c < rightChild.size(); c++) {
		TPartTree ae = rightChild.get(c);
		if (rightLink.get(c) == ADJOIN) {
		    s.append(" adj #" + ae.anchorIdx);
		} else {
		    s.append(" att #" + ae.anchorIdx);
		}
		s.append("\n");
	    }
	} else {
	    s.append("&" + anchorIdx + "\n");
	    s.append(" pos: NA" + "\n");
	    for (int c = leftChild.size()-1; c >= 0; c--) {
		TPartTree ae = leftChild.get(c);
		s.append(" con #" + ae.anchorIdx);
		s.append("\n");
	    }
	}
	if (list.size() <= anchorIdx) list.setSize(anchorIdx+1);    
	list.setElementAt(s.toString(), anchorIdx);
	for (int c = leftChild.size()-1; c >= 0; c--) {
	    (leftChild.get(c)).displayLTB(list);
	}
	for (int c = 0; c < rightChild.size(); c++) {
	    (rightChild.get(c)).displayLTB(list);
	}
    }

    public void trimToSize() {
	leftChild.trimToSize();
	leftLink.trimToSize();
	for (int c =0; c <leftChild.size(); c++) {
	    leftChild.get(c).trimToSize();
	}
	rightChild.trimToSize();
	rightLink.trimToSize();
	for (int c =0; c <rightChild.size(); c++) {
	    rightChild.get(c).trimToSize();
	}
    }

    /**
     * The incoming head goes into deps, and the link goes into links, which must already be long
     * enough. ATTACH and ADJOIN children are headed by this node. Other children whose label
     * starts with V inherit the incoming head with their own link. The rest attach to a V-labelled
     * INCJUNCT sibling, or to the incoming head when there is none.
     */
    public void collectDep(int anchorIdx, 
			   Hashtable<Integer,Integer> deps, 
			   Vector<Byte> links, 
			   Byte uplink) {
	deps.put(this.anchorIdx, anchorIdx);
	links.setElementAt(uplink, this.anchorIdx);
	for (int c = 0; c < leftChild.size(); c++) {
	    TPartTree ae = leftChild.get(c);
	    Byte link = leftLink.get(c);	    
	    if (link == ATTACH ||
		link == ADJOIN) {		
		ae.collectDep(this.anchorIdx, deps, links, link);
	    } else if (ae.label.toString().startsWith("V")) {
		ae.collectDep(anchorIdx, deps, links, link);
	    } else {
		int conj_idx = getDepConjIdx(c, false, anchorIdx);
		ae.collectDep(conj_idx, deps, links, ATTACH);
	    }
	}
	for (int c = 0; c < rightChild.size(); c++) {
	    TPartTree ae = rightChild.get(c);
	    Byte link = rightLink.get(c);	    
	    if (link == ATTACH ||
		link == ADJOIN) {		
		ae.collectDep(this.anchorIdx, deps, links, link);
	    } else if (ae.label.toString().startsWith("V")) {
		ae.collectDep(anchorIdx, deps, links, link);
	    } else {
		int conj_idx = getDepConjIdx(c, true, anchorIdx);
		ae.collectDep(conj_idx, deps, links, ATTACH);	   
	    }
	}
    }

    /**
     * On the right it scans siblings after prev and then before it; on the left it scans only
     * lower indices, which lie nearer the anchor. Example: right children [INCJUNCT VB at 7,
     * another at 9] with prev 1 return 7. The result is backup when nothing matches.
     */
    private int getDepConjIdx(int prev, boolean right, int backup) {
	if (right) {
	    for ( int c = prev + 1; c < rightChild.size(); c++) {
		if (rightLink.get(c) != INCJUNCT) continue;
		if (rightChild.get(c).label.toString().startsWith("V")) {
		    return rightChild.get(c).anchorIdx;
		}	    
	    }
	    for ( int c = prev - 1; c >= 0; c--) {
		if (rightLink.get(c) != INCJUNCT) continue;
		if (rightChild.get(c).label.toString().startsWith("V")) {
		    return rightChild.get(c).anchorIdx;
		}	    
	    }
	    return backup;
	} else {
	    for ( int c = prev - 1; c >= 0; c--) {
		if (leftLink.get(c) != INCJUNCT) continue;
		if (leftChild.get(c).label.toString().startsWith("V")) {
		    return leftChild.get(c).anchorIdx;
		}	    
	    }
	    return backup;
	}
    }


    /**
     * Identity search over the left children and then the right; an unlisted child logs a message
     * and yields UNKNOWN.
     */
    public Byte getLink(TPartTree chd) {
	for (int c = 0; c < leftChild.size(); c++) {
	    if (leftChild.get(c) == chd) {
		return leftLink.get(c);
	    }
	}
	for (int c = 0; c < rightChild.size(); c++) {
	    if (rightChild.get(c) == chd) {
		return rightLink.get(c);
	    }
	}
	PDebug.println("*** UNKNOW CHILD ***");
	return UNKNOWN;
    }

    /**
     * If this subtree has INCJUNCT children, they are pulled out and this node becomes a COORD
     * node in place, so parent references now reach it, and it takes idx as its anchor. A copy of
     * the pruned original and the pulled nodes become its left children in descending anchorIdx.
     * Example: a copy at 4 with pulled nodes 2 and 6 builds [4,2] and then [6,4,2]. Children are
     * then processed with the counter threaded through, and the next unused index is returned.
     */
    public int restoreCoord(int m) {
	int idx = m;
	// collect and order coords
	Vector<TPartTree> incs = new Vector<TPartTree>();
	collectIncjoin(incs);	
	if (incs.size() > 0) {
	    TPartTree coord = dupPT(this);

	    leftChild = new Vector<TPartTree>();
	    rightChild = new Vector<TPartTree>();
	    leftLink = new Vector<Byte>();
	    rightLink = new Vector<Byte>();
	    
	    nodetype = COORD;
	    anchorIdx = idx++;
	    // at least 2 children
	    leftChild.add(coord);
	    for (int c =0; c < incs.size(); c++) {
		TPartTree ae = incs.get(c);
		int ac = 0;
		for (ac = 0; ac <leftChild.size(); ac++) {
		    TPartTree mm = leftChild.get(ac);
		    if (ae.anchorIdx > mm.anchorIdx) {
			leftChild.insertElementAt(ae,ac);
			break;
		    }
		}
		if (ac == leftChild.size()) leftChild.add(ae);
	    }	    
	}

	for (int c =0; c <leftChild.size(); c++) { 
	    idx = leftChild.get(c).restoreCoord(idx); 
	}
        for (int c =0; c <rightChild.size(); c++) { 
	    idx = rightChild.get(c).restoreCoord(idx); 
	}
	return idx;
    }

    /**
     * Steps the index back after each removal and descends only into removed nodes, so nested
     * INCJUNCT nodes are added before their parent.
     */
    private void collectIncjoin(Vector<TPartTree> incjoin) {
	for (int c = 0; c < leftChild.size(); c++) {
	    Byte link = leftLink.get(c);
	    TPartTree ae = leftChild.get(c);
	    if ( link == INCJUNCT) {
		leftChild.removeElementAt(c); 
		leftLink.removeElementAt(c);
		c--;
		ae.collectIncjoin(incjoin);
		incjoin.add(ae);
	    }
	}
        for (int c = 0; c < rightChild.size(); c++) {
	    Byte link = rightLink.get(c);
	    TPartTree ae = rightChild.get(c);
	    if ( link == INCJUNCT) {
		rightChild.removeElementAt(c); 
		rightLink.removeElementAt(c);
		c--;
		ae.collectIncjoin(incjoin); 
		incjoin.add(ae);
	    }
	}
    }

}
