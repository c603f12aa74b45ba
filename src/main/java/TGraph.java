/*
 * Builds a tree over one sentence by repeatedly merging adjacent spans best-first, then prints it
 * (parse), scores its links against the gold tree (eval), or shifts feature weights toward the
 * gold merges (learn). Each word starts as its own group whose single hypothesis holds one partial
 * tree. genGroupCandComb pairs neighbouring partial trees into candidate groups, scored by
 * getFeatScr through featcache and wt. Each driver loop picks the candidate whose first top
 * hypothesis scores highest and hands it to adoptGroup, which rewrites groupbuilt and topgroup,
 * drops overlapping candidates and adds new ones touching the adopted group. Every driver must run
 * initGroupWithGoldPos and then genGroupCandidate before its loop, and groupbuilt is appended to,
 * never reset, by that setup.
 */
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.PriorityQueue;
import java.util.Vector;

public class TGraph
{
	/**
	 * Sentence being parsed; its word count sizes topgroup, the coverage array in adoptGroup and
	 * the bounds checks in the feature code.
	 */
	TSentence sen;
	/**
	 * Weight library that scores feature vectors in getFeatScr and reorderHypo, and that learn
	 * changes through updateFeat.
	 */
	PFeatLib wt;

	/* statistics of the feature cache */
	public static long cachevisit = 0;
	/**
	 * Static counters shared by every instance: cachevisit counts each getFeatScr lookup and
	 * cachehit counts those answered from featcache, so their ratio is the hit rate.
	 */
	public static long cachehit = 0;

	// used during parsing
	Vector<TGroup> groupbuilt = new Vector<TGroup>();
	/**
	 * One slot per word, holding the group that currently covers that word; filled by
	 * initGroupWithGoldPos and overwritten slot by slot in adoptGroup.
	 */
	Vector<TGroup> topgroup;
	/**
	 * Candidate groups not yet adopted; each driver loop runs until this is empty or the round
	 * limit is reached.
	 */
	Vector<TGroup> groupcand = new Vector<TGroup>();
	/**
	 * Memo from feature template to its feature vector and score; learn clears it after each
	 * weight change, because stored scores were computed with the old weights.
	 */
	Hashtable<TFeatTmpl,TFeatCache> featcache = new Hashtable<TFeatTmpl,TFeatCache>();

	public TGraph(TSentence sen, PFeatLib wt)
	{
		this.sen = sen;
		this.wt = wt;
		topgroup = new Vector<TGroup>();
		// setSize fills every slot with null so that initGroupWithGoldPos and adoptGroup can write
		// by word index with setElementAt.
		topgroup.setSize(this.sen.word.size());
	}

	public void parse()
	{
PDebug.println(sen.info);

		// Order matters: genGroupCandidate reads the partial trees of groupbuilt, which must
		// already hold one group per word.
		initGroupWithGoldPos();
		genGroupCandidate();

		TGroup tgroup;
		float bestscore;
		TTrain ttn;
		int curiterate = 1;

		// curiterate starts at 1, so at most 999 groups are adopted before the loop gives up even
		// if candidates remain.
		while (groupcand.size() > 0 && curiterate < 1000)
		{
			tgroup = null;
			bestscore = Float.NEGATIVE_INFINITY;
			for (int i = 0; i < groupcand.size(); ++ i)
			{
				TGroup ttns = groupcand.get(i);
				/* top hypothesis in a group is sorted, no need to iterate through all */
				ttn = ttns.tophypo.firstElement();
				// Strict comparison, so on equal scores the candidate met first in groupcand wins.
				if (ttn.lastpt.score > bestscore)
				{
					bestscore = ttn.lastpt.score;
					tgroup = ttns;
				}
			}
			// Adopting also removes every candidate overlapping the chosen span and adds new
			// candidates built around it, so groupcand shrinks as spans join.
			adoptGroup(tgroup);

			++ curiterate;
		}

		// More than one built group means some spans were never joined; only the first group's
		// best hypothesis is printed below.
		if (groupbuilt.size() != 1)
		{
			PDebug.println("*** MULTIPLE TREES IN TEST ***");
		}
		// The first built group's first top hypothesis is taken as the result, and its last
		// partial tree is the root of the whole tree.
		TTrain finaltree = groupbuilt.firstElement().tophypo.firstElement();

		TPartTree finalpt = finaltree.lastpt;

		System.out.println(sen.info);
		finalpt.restoreCoord(sen.word.size());
		Vector<String> lines = new Vector<String>();
		// displayLTB fills lines with one entry per output line; printing follows a header naming
		// the root's anchor index.
		finalpt.displayLTB(lines);

System.out.print("root " + finalpt.anchorIdx + "\n");
for (int i = 0; i < lines.size(); ++ i)
{
	System.out.print(lines.get(i));
	// A null entry prints as the text null and is also logged with the sentence info and its
	// index.
	if (lines.get(i) == null)
	{
		PDebug.println("NULL NODE " + sen.info + " " + i);
	}
}

		System.out.println("");
	}

	public void eval(TMatch matcher)
	{
		// Same setup and best-first loop as parse; only the treatment of the result differs.
		initGroupWithGoldPos();
		genGroupCandidate();

		TGroup tgroup;
		float bestscore;
		TTrain ttn;
		int curiterate = 1;

		while (groupcand.size() > 0 && curiterate < 1000)
		{
			tgroup = null;
			bestscore = Float.NEGATIVE_INFINITY;
			for (int i = 0; i < groupcand.size(); ++ i)
			{
				TGroup ttns = groupcand.get(i);
				/* top hypothesis in a group is sorted, no need to iterate through all */
				ttn = ttns.tophypo.firstElement();
				if (ttn.lastpt.score > bestscore)
				{
					bestscore = ttn.lastpt.score;
					tgroup = ttns;
				}
			}
			adoptGroup(tgroup);
			++ curiterate;
		}

		if (groupbuilt.size() != 1)
		{
			PDebug.println("*** MULTIPLE TREES IN TEST ***");
		}

		Hashtable<Integer,Integer> goldlink = new Hashtable<Integer,Integer>(); Vector<Byte> goldnodevec = new Vector<Byte>();
		// setSize gives one null slot per word for collectDep to fill while it walks the gold
		// tree.
		goldnodevec.setSize(sen.word.size());
		// A parent value of PSEUDOROOT marks a root link. Both maps use the same keys, so gold and
		// hypothesis links are compared key by key below.
		sen.goldroot.collectDep(TPartTree.PSEUDOROOT, goldlink, goldnodevec, TPartTree.UNKNOWN);

		tgroup = groupbuilt.firstElement();

		Hashtable<Integer,Integer> hypolink = new Hashtable<Integer,Integer>(); Vector<Byte> hyponodevec = new Vector<Byte>();
		hyponodevec.setSize(sen.word.size());
		// The hypothesis links come from the best tree of the first built group, collected the
		// same way as the gold links so the two maps share keys.
		tgroup.tophypo.firstElement().lastpt.collectDep(TPartTree.PSEUDOROOT, hypolink, hyponodevec, TPartTree.UNKNOWN);

StringBuffer hybuf = new StringBuffer("\n");
tgroup.tophypo.firstElement().lastpt.display(hybuf, " ");
PDebug.println(hybuf.toString());

		// Link counts are added to the matcher's running totals, so precision and recall can be
		// taken over many sentences.
		int nlink_gold = goldlink.size(); int nlink_hypo = hypolink.size();
		matcher.goldlink += nlink_gold; matcher.hypolink += nlink_hypo;

		Integer[] dummy = new Integer[0];
		// Matching walks the gold keys only; a key missing from hypolink gives null, which equals
		// rejects, so it counts as a miss.
		Integer[] linkseq = goldlink.keySet().toArray(dummy);

		Integer parentgold, parenthypo; int nlink_match = 0;
		for (int i = 0; i < linkseq.length; ++ i)
		{
			parentgold = goldlink.get(linkseq[i]);
			parenthypo = hypolink.get(linkseq[i]);
			// Example: gold {1 to root, 2 to 1} against hypothesis {1 to root, 2 to 3} gives
			// nlink_match 1, and matchroot rises by 1 because the matched parent is the root
			// marker.
			if (parentgold.equals(parenthypo))
			{
				++ nlink_match;
				if (parentgold.intValue() == TPartTree.PSEUDOROOT) { ++ (matcher.matchroot); }
			}
		}
		matcher.matchlink += nlink_match;
		++ matcher.sentences;

		// perfectmatch stays true only if each gold root word is a root in the hypothesis and each
		// hypothesis root word is a root in the gold, so the two root sets are equal.
		boolean perfectmatch = true;
		for (int i = 0; i < linkseq.length; ++ i)
		{
			if (goldlink.get(linkseq[i]).intValue() == TPartTree.PSEUDOROOT)
			{
				++ (matcher.goldroot);
				if (!Integer.valueOf(TPartTree.PSEUDOROOT).equals(hypolink.get(linkseq[i])))
					perfectmatch = false;
			}
		}
		// The second pass walks the hypothesis keys to count hypothesis roots and catch roots the
		// gold tree does not have.
		linkseq = hypolink.keySet().toArray(dummy);
		for (int i = 0; i < linkseq.length; ++ i)
		{
			if (hypolink.get(linkseq[i]).intValue() == TPartTree.PSEUDOROOT)
			{
				++ (matcher.hyporoot);
				if (goldlink.get(linkseq[i]).intValue() != TPartTree.PSEUDOROOT)
					perfectmatch = false;
			}
		}
		if (perfectmatch) { ++ (matcher.rootallmatch); }
PDebug.println("" + nlink_gold + " " + nlink_hypo + " " + nlink_match + " " + perfectmatch);
	}

	public void learn()
	{
		initGroupWithGoldPos();
		genGroupCandidate();

		// Tree and score of the previous round's wrong pick and gold pick, kept to detect a round
		// that repeats exactly.
		TPartTree prevhypopt = null, prevgoldpt = null;
		float prevhypoterm = 0, prevgoldterm = 0;

		// Each round either adopts a gold candidate or changes weights and rescoring; the
		// 1000-round cap stops training that never reaches a gold choice.
		for (int iterateround = 0; groupcand.size() > 0 && iterateround < 1000; ++ iterateround)
		{
			TGroup maxcompare = null; TGroup maxgold = null;
			float maxcompscore = Float.NEGATIVE_INFINITY; float maxgoldscore = Float.NEGATIVE_INFINITY;
			for (int i = 0; i < groupcand.size(); ++ i)
			{
				TGroup ttns = groupcand.get(i);
				TTrain ttn = ttns.tophypo.firstElement();
				// goldtrain is set by addNewCandTNs only when a gold hypothesis exists in the
				// group, so null means this span cannot be built correctly.
				boolean hasgoldtrain = (ttns.goldtrain != null);

				// maxcompare tracks the best candidate overall, maxgold the best candidate that
				// holds a gold hypothesis, both read from the same scan.
				if (ttn.lastpt.score > maxcompscore)
				{
					maxcompscore = ttn.lastpt.score;
					maxcompare = ttns;
				}

				if (hasgoldtrain)
				{
					if (ttns.goldtrain.lastpt.score > maxgoldscore)
					{
						maxgoldscore = ttns.goldtrain.lastpt.score;
						maxgold = ttns;
					}
				}
			}

			// No candidate can lead to the gold tree, so training of this sentence stops; the
			// later check then reports a loop because candidates remain.
			if (maxgold == null)
			{
				PDebug.println("*** NO COMP GROUP ***", 20);
				break;
			}
			else if (maxcompare.tophypo.firstElement().gold)
			{
				/* we've found maximum comparing hypothesis is a gold tree */
				adoptGroup(maxcompare);
			}
			else
			{
				/* avoid an infinite loop */
				boolean sameasprev = false;
				// The names are crossed: prevgoldpt keeps the wrong tree and prevhypopt keeps the
				// gold tree; the comparison above them uses the same crossing, so it stays
				// consistent.
				TPartTree maxhypo = maxcompare.tophypo.firstElement().lastpt; float maxhypoterm = maxhypo.score;
				TPartTree maxgoldpt = maxgold.goldtrain.lastpt; float maxgoldterm = maxgoldpt.score;
				// Identical trees and identical scores as last round mean the last update did not
				// change the ranking, so a further local update would repeat itself.
				if (prevgoldpt == maxhypo && prevgoldterm == maxhypoterm && prevhypopt == maxgoldpt && prevhypoterm == maxgoldterm)
				{
					sameasprev = true;
				}
				prevgoldpt = maxhypo; prevgoldterm = maxhypoterm;
				prevhypopt = maxgoldpt; prevhypoterm = maxgoldterm;

				// The best group holds a gold hypothesis that is not on top, so the update targets
				// that same group.
				if (maxcompare.goldtrain != null)
				{
					// Short-circuit: updateLocalFeatWt is not called when the round repeats, so no
					// weights change before the fallback branch.
					boolean wtupdated = (!sameasprev) && (updateLocalFeatWt(maxcompare, parser.rounds));
					if (wtupdated)
					{
						// Rescores every hypothesis of the group with the new weights and rebuilds
						// its top list.
						reorderHypo(maxcompare, wt);
					}
					else
					{
						// Fallback when the last-step features are identical or the round repeats:
						// spread the update over all hypotheses ranked above gold, then force the
						// gold hypothesis to be the only top one so the next round can adopt it.
						updateHistFeatWt(maxcompare, parser.rounds);

						maxcompare.tophypo.clear(); maxcompare.tophypo.add(maxcompare.goldtrain);
PDebug.println("*** LOCAL LOOP ***");
					}
				}
				else
				{
					/* no gold hypothesis in this group: adjust the weights of the two top features */
					int goldtermloss = maxcompare.tophypo.firstElement().lastpt.ptloss + 1;
					// The wrong top tree's features drop by its loss plus one and the gold
					// features of the best gold group rise by the same amount; for example ptloss
					// 1 gives a step of 2.
					wt.updateFeat(maxcompare.tophypo.firstElement().lastpt.feature, -1 * goldtermloss, parser.rounds);
					wt.updateFeat(maxgold.goldtrain.lastpt.feature, goldtermloss, parser.rounds);
					// Both groups are rescored because each one's weights changed.
					reorderHypo(maxcompare, wt);
					reorderHypo(maxgold, wt);
				}

				/* clear out tuning cache */
				featcache.clear();
			}

			// parser.rounds counts training rounds and is passed to every updateFeat call.
			++ parser.rounds;
		}

		// An empty candidate list means the loop finished normally; the checks log sentences that
		// ended with more than one tree or with a non-gold top tree.
		if (groupcand.size() == 0)
		{
			if (groupbuilt.size() != 1)
			{
				PDebug.println("*** MULTIPLE TREES ***");
			}
			if (!groupbuilt.firstElement().tophypo.firstElement().gold)
			{
				PDebug.println("*** TOP NOT A GOLD IN TRAINING ***");
			}
		}
		else
		{
			PDebug.println("*** LOOP IN TRAINING ***");
		}
	}

	/********************************************
	 * helper functions
	 ********************************************/

	public void initGroupWithGoldPos()
	{
		/* generate word-groups */
		for (int i = 0; i < sen.goldpos.size(); ++ i)
		{
			// Groups are appended in word order, so groupbuilt starts with one group per word and
			// topgroup slot i points at group i.
			TGroup newg = new TGroup();
			groupbuilt.add(newg);
			topgroup.setElementAt(newg, i);

			// A single-word span from i to i; later merges replace it with wider spans.
			TReef nreef = new TReef(i, i);
			newg.reefscope.add(nreef);

			/* gen the corr. TTn */
			TTrain ntn = new TTrain(newg);
			// Each word's only hypothesis is gold with zero loss, since its tag is taken from the
			// gold tags, not predicted.
			ntn.gold = true;
			ntn.loss = 0;
			newg.allhypo.add(ntn);
			newg.tophypo.add(ntn);

			TPartTree npt = new TPartTree(sen, nreef,
				sen.goldpos.get(i), i);
			npt.gold = true;
			npt.ptloss = 0;
			// goldpath links the tree to its node in the gold tree; genLeftCombPT and
			// genRightCombPT read it during training to decide gold status and loss.
			if (sen.goldtree != null) { npt.goldpath = sen.goldtree.get(i); }
			ntn.lastpt = npt;
			ntn.combotree.add(npt);

			ntn.basescore = 0;
			// score is basescore plus the last partial tree's score; recGenLeftCombTNs and
			// reorderHypo keep the same rule.
			ntn.score = ntn.basescore + npt.score;
		}
	}

	public void genGroupCandidate() {
	// Rebuilds the whole candidate list from scratch; memg null means no candidate is filtered
	// out.
	groupcand.clear();
	
	// Map to store all possible groups before trimming
	HashMap<TReef, TGroup> allCandL = new HashMap<TReef, TGroup>();
	
	// Initially, no group is involved, so memg is null (ALL TO ALL parse)
	genGroupCandComb(allCandL, null);

	// Process the candidates
	TReef[] dummy = new TReef[0];
	// Each key is the span of a newly built tree, so all combinations yielding the same span share
	// one group.
	TReef[] reef = allCandL.keySet().toArray(dummy);

	for (int i = 0; i < reef.length; i++) {
		TGroup tgroup = allCandL.get(reef[i]);
		// genTopHypo fills the group's top hypotheses, which the driver loops read from position
		// 0.
		tgroup.genTopHypo();
		groupcand.add(tgroup);
	}
}

/**
 * Unlike genGroupCandidate this does not clear groupcand: adoptGroup has already removed the
 * overlapping candidates, and only candidates involving memg are added.
 */
public void updGroupCandidate(TGroup memg) {
	// Map to hold updated groups
	HashMap<TReef, TGroup> allCandL = new HashMap<TReef, TGroup>();
	
	// Generate updated group combinations based on memg
	genGroupCandComb(allCandL, memg);

	// Process the updated candidates
	TReef[] dummy = new TReef[0];
	TReef[] reef = allCandL.keySet().toArray(dummy);

	for (int i = 0; i < reef.length; i++) {
		TGroup tgroup = allCandL.get(reef[i]);
		tgroup.genTopHypo();
		groupcand.add(tgroup);
	}
}

	/**
	 * Generates candidates from every pair of neighbouring span lists; with memg set, only pairs
	 * tied to memg are kept.
	 */
	public void genGroupCandComb(HashMap<TReef, TGroup> acandL, TGroup memg) {
	Vector<Vector<TPartTree>> ptsbyPos = new Vector<Vector<TPartTree>>();
	Vector<Vector<TTrain>> tnsbyPos = new Vector<Vector<TTrain>>();
	
	// Get the partial trees and trains by position
	getPTsTNsArr(ptsbyPos, tnsbyPos);

	// Variables for iterating over the sentence
	Vector<Vector<TPartTree>> spts1, spts2;
	Vector<Vector<TTrain>> stns1, stns2;
	Vector<TPartTree> clefPts, crghPts;
	Vector<TTrain> clefTns, crghTns;
	Vector<TPartTree> clefPick = new Vector<TPartTree>();
	Vector<TTrain> clefPickTrain = new Vector<TTrain>();
	Vector<TPartTree> crghPick = new Vector<TPartTree>();
	Vector<TTrain> crghPickTrain = new Vector<TTrain>();
	TPartTree cpt1, cpt2;
	TTrain ctn1, ctn2;
	boolean traCand;

	// Iterate over pairs of positions in the sentence
	for (int i = 0; i < ptsbyPos.size() - 1; i++) {
		clefPts = ptsbyPos.get(i);
		clefTns = tnsbyPos.get(i);
		crghPts = ptsbyPos.get(i + 1);
		crghTns = tnsbyPos.get(i + 1);

		for (int m = 0; m < clefPts.size(); m++) {
			cpt1 = clefPts.get(m);
			ctn1 = clefTns.get(m);

			for (int n = 0; n < crghPts.size(); n++) {
				cpt2 = crghPts.get(n);
				ctn2 = crghTns.get(n);

				// Check for conflicts
				if (ctn1 == ctn2 || ctn1.group != ctn2.group) {
					// Collect context for both partial trees
					spts1 = new Vector<Vector<TPartTree>>();
					stns1 = new Vector<Vector<TTrain>>();
					spts2 = new Vector<Vector<TPartTree>>();
					stns2 = new Vector<Vector<TTrain>>();
					// Context lists are rebuilt for every pair, since they depend on both trees'
					// spans.
					collectContext(spts1, stns1, spts2, stns2, cpt1, ctn1, cpt2, ctn2);

					// If updating an existing group, filter irrelevant candidates
					if (memg != null) {
						// A candidate is kept when either joined tree or any context train belongs
						// to the newly adopted group.
						traCand = (ctn1.group == memg || ctn2.group == memg);
						if (!traCand) {
							// Check for candidate group references in context
							for (Vector<TTrain> trains : stns1) {
								if (trains.firstElement().group == memg) {
									traCand = true;
									break;
								}
							}
						}
						if (!traCand) {
							for (Vector<TTrain> trains : stns2) {
								if (trains.firstElement().group == memg) {
									traCand = true;
									break;
								}
							}
						}
						if (!traCand) continue;  // Skip irrelevant candidates
					}

					// Generate all possible combinations of partial trees
					recGenCombPTs(spts1, stns1, spts2, stns2, cpt1, ctn1, cpt2, ctn2,
							true, 0, clefPick, clefPickTrain, crghPick, crghPickTrain, acandL);
				}
			}
		}
	}
}


	/**********
	 * Adopt a group that should be in the final likely tree.
	 * @param memg
	 */
	private void adoptGroup(TGroup memg) {
	// Marks every word covered by any span of memg; the marks drive the replacement and overlap
	// tests below.
	boolean[] inmem = new boolean[sen.word.size()];
	TReef ncvr;
	
	// Mark the reefs in memg
	for (int i = 0; i < memg.reefscope.size(); i++) {
		ncvr = memg.reefscope.get(i);
		for (int j = ncvr.leftbound; j <= ncvr.rightbound; j++) {
			inmem[j] = true;
		}
	}
	
	HashSet<TGroup> modifiedg = new HashSet<TGroup>();
	
	// Add memg to the top group and mark overlapping groups as modified
	for (int i = 0; i < inmem.length; i++) {
		if (inmem[i]) {
			// Collects every group that covered a marked word before the merge, then points those
			// words at memg.
			modifiedg.add(topgroup.get(i));
			topgroup.setElementAt(memg, i);
		}
	}
	
	// The first replaced group in groupbuilt is overwritten by memg and later ones removed,
	// keeping left-to-right order; for example A, B, C with memg covering A and B becomes memg, C.
	boolean firstInGrouplist = false;
	
	// Update the group list
	for (int i = 0; i < groupbuilt.size(); i++) {
		if (modifiedg.contains(groupbuilt.get(i))) {
			if (!firstInGrouplist) {
				groupbuilt.setElementAt(memg, i);
				firstInGrouplist = true;
			} else {
				groupbuilt.removeElementAt(i);
				// Stepping back keeps the element shifted into slot i from being skipped.
				i--;  // Adjust index after removal
			}
		}
	}
	
	// Update group candidates and remove overlapping ones
	for (int i = 0; i < groupcand.size(); i++) {
		TGroup ttns = groupcand.get(i);
		boolean overlap = false;
		
		for (int j = 0; j < ttns.reefscope.size(); j++) {
			ncvr = ttns.reefscope.get(j);
			for (int k = ncvr.leftbound; k <= ncvr.rightbound; k++) {
				if (inmem[k]) {
					overlap = true;
					break;
				}
			}
			if (overlap) break;
		}
		
		if (overlap) {
			groupcand.removeElementAt(i);
			i--;  // Adjust index after removal
		}
	}
	
	// Update the candidate groups
	updGroupCandidate(memg);
}


	/**** all support functions ****/

	/******
	 * Collect the partial trees of all top hypotheses grouped by reef, ordered by TReefComp.
	 * @param ptsbyPos
	 * @param tnsbyPos
	 */
	private void getPTsTNsArr(Vector<Vector<TPartTree>> ptsbyPos, Vector<Vector<TTrain>> tnsbyPos)
	{
		// Two parallel maps keyed by span: entry k of the tree list and entry k of the train list
		// always refer to the same pair, since both are appended together.
		HashMap<TReef, Vector<TPartTree>> tCandP = new HashMap<TReef, Vector<TPartTree>>();
		HashMap<TReef, Vector<TTrain>> tCandS = new HashMap<TReef, Vector<TTrain>>();

		for (int i = 0; i < groupbuilt.size(); ++ i)
		{
			TGroup tgroup = groupbuilt.get(i);
			for (int j = 0; j < tgroup.tophypo.size(); ++ j)
			{
				TTrain tsn = tgroup.tophypo.get(j);

				for (int k = 0; k < tsn.combotree.size(); ++ k)
				{
					TPartTree tpt = tsn.combotree.get(k);
					TReef ncvr = tpt.reef;
					Vector<TPartTree> p1 = tCandP.get(ncvr);
					Vector<TTrain> p2 = tCandS.get(ncvr);
					if (p1 == null)
					{
						p1 = new Vector<TPartTree>(); tCandP.put(ncvr, p1);
						p2 = new Vector<TTrain>(); tCandS.put(ncvr, p2);
					}
					p1.add(tpt);
					p2.add(tsn);
				}
			}
		}

		/****
		 * gen the p1/p2 array
		 */
		TReefComp rcomparator = new TReefComp();
		// Spans are drained from a priority queue so the output lists come in TReefComp order; a
		// HashMap key set has no order of its own.
		PriorityQueue<TReef> pqueue = new PriorityQueue<TReef>(tCandP.size(), rcomparator);
		TReef[] dummy = new TReef[0];
		TReef[] ptrefs = tCandP.keySet().toArray(dummy);
		for (int i = 0; i < ptrefs.length; ++ i) { pqueue.add(ptrefs[i]); }

		TReef tref;
		while(pqueue.size() > 0)
		{
			tref = pqueue.poll();
			ptsbyPos.add(tCandP.get(tref));
			tnsbyPos.add(tCandS.get(tref));
		}
	}

	/**
	 * Pick one partial tree for every context position on the left, then on the right,
	 * and generate the combinations of lft and rgt for each compatible pick.
	 */
	private void recGenCombPTs(Vector<Vector<TPartTree>> p1, Vector<Vector<TTrain>> s1,
		Vector<Vector<TPartTree>> p2, Vector<Vector<TTrain>> s2,
		TPartTree lft, TTrain lftTn, TPartTree rgt, TTrain rgtTn, boolean formL, int depth,
		Vector<TPartTree> l1, Vector<TTrain> ls1, Vector<TPartTree> l2, Vector<TTrain> ls2,
		HashMap<TReef, TGroup> acandL)
	{
		// First phase picks one context tree for each left depth, second phase for each right
		// depth, and the bottom of the recursion builds the combinations for that set of picks.
		if (formL)
		{
			if (depth < p1.size())
			{
				Vector<TPartTree> cvr = p1.get(depth);
				Vector<TTrain> cvrs = s1.get(depth);

				// setSize trims picks left by a deeper earlier branch so the pick lists hold
				// exactly depth+1 entries.
				l1.setSize(depth + 1); ls1.setSize(depth + 1);
				for (int i = 0; i < cvr.size(); ++ i)
				{
					/* check conflict */
					l1.setElementAt(cvr.get(i), depth); ls1.setElementAt(cvrs.get(i), depth);
					// The candidate train is already written at this depth, so compatible sees it
					// in ls1 and skips it by identity; any other train from the same group as lft,
					// rgt or a pick rejects it.
					if (compatible(cvrs.get(i), lftTn, rgtTn, ls1, ls2))
						recGenCombPTs(p1, s1, p2, s2, lft, lftTn, rgt, rgtTn, true, depth + 1, l1, ls1, l2, ls2, acandL);
				}
			}
			else { recGenCombPTs(p1, s1, p2, s2, lft, lftTn, rgt, rgtTn, false, 0, l1, ls1, l2, ls2, acandL); }
		}
		else
		{
			if (depth < p2.size())
			{
				Vector<TPartTree> cvr = p2.get(depth);
				Vector<TTrain> cvrs = s2.get(depth);

				l2.setSize(depth + 1); ls2.setSize(depth + 1);
				for (int i = 0; i < cvr.size(); ++ i)
				{
					/* check conflict */
					l2.setElementAt(cvr.get(i), depth); ls2.setElementAt(cvrs.get(i), depth);
					if (compatible(cvrs.get(i), lftTn, rgtTn, ls1, ls2))
						recGenCombPTs(p1, s1, p2, s2, lft, lftTn, rgt, rgtTn, false, depth + 1, l1, ls1, l2, ls2, acandL);
				}
			}
			else
			{
				/* choose attach */
				Vector<TTrain> hbld = new Vector<TTrain>();
				Vector<TPartTree> rpath = new Vector<TPartTree>();
				rpath.add(lft);
				recGenLeftCombTNs(hbld, lft, lftTn, rgt, rgtTn, l1, ls1, l2, ls2, rpath, TPartTree.ATTACH);
				addNewCandTNs(acandL, hbld);

				/* choose incjunct */
				hbld = new Vector<TTrain>();
				rpath = new Vector<TPartTree>();
				rpath.add(lft);
				recGenLeftCombTNs(hbld, lft, lftTn, rgt, rgtTn, l1, ls1, l2, ls2, rpath, TPartTree.INCJUNCT);
				addNewCandTNs(acandL, hbld);

				/* choose adjoin */
				hbld = new Vector<TTrain>();
				rpath = new Vector<TPartTree>();
				rpath.add(lft);
				recGenLeftCombTNs(hbld, lft, lftTn, rgt, rgtTn, l1, ls1, l2, ls2, rpath, TPartTree.ADJOIN);
				addNewCandTNs(acandL, hbld);

				/* choose attach */
				hbld = new Vector<TTrain>();
				rpath = new Vector<TPartTree>();
				rpath.add(rgt);
				recGenRightCombTNs(hbld, lft, lftTn, rgt, rgtTn, l1, ls1, l2, ls2, rpath, TPartTree.ATTACH);
				addNewCandTNs(acandL, hbld);

				/* choose incjunct */
				hbld = new Vector<TTrain>();
				rpath = new Vector<TPartTree>();
				rpath.add(rgt);
				recGenRightCombTNs(hbld, lft, lftTn, rgt, rgtTn, l1, ls1, l2, ls2, rpath, TPartTree.INCJUNCT);
				addNewCandTNs(acandL, hbld);

				/* choose adjoin */
				hbld = new Vector<TTrain>();
				rpath = new Vector<TPartTree>();
				rpath.add(rgt);
				recGenRightCombTNs(hbld, lft, lftTn, rgt, rgtTn, l1, ls1, l2, ls2, rpath, TPartTree.ADJOIN);
				addNewCandTNs(acandL, hbld);
			}
		}
	}

	private void addNewCandTNs(HashMap<TReef, TGroup> acandL, Vector<TTrain> hbld)
	{
		// An attempt that produced no train adds nothing.
		if (hbld.size() == 0) { return; }

		// Every train from one call has a last tree spanning from lft's left bound to rgt's right
		// bound, so they all land under the same key.
		TReef key = hbld.firstElement().lastpt.reef;
		TGroup nv = acandL.get(key);
		if (nv == null)
		{
			// The group's spans are copied from the first train's partial trees, so the group
			// covers every span that hypothesis touches.
			nv = new TGroup(); acandL.put(key, nv);
			for (int i = 0; i < hbld.firstElement().combotree.size(); ++ i)
			{
				nv.reefscope.add(hbld.firstElement().combotree.get(i).reef);
			}
		}
		for (int i = 0; i < hbld.size(); ++ i)
		{
			TTrain tn = hbld.get(i);
			tn.group = nv;
			nv.allhypo.add(tn);
			// Only one gold train is recorded per group; if several are gold, the last added wins.
			if (tn.gold) { nv.goldtrain = tn; }
		}
	}

	/**
	 * Combine rgt with every node on the right frontier of lft and collect the new trains.
	 */
	private void recGenLeftCombTNs(Vector<TTrain> stree, TPartTree lft, TTrain lftTn, TPartTree rgt, TTrain rgtTn, 
			Vector<TPartTree> l1, Vector<TTrain> ls1, Vector<TPartTree> l2, Vector<TTrain> ls2,
			Vector<TPartTree> rpath, Byte op)
	{
		TPartTree rgttt;
		String lftlabel;

		// Recurses down the right frontier first, following the last right child, so every
		// frontier node is tried as an attachment point, deepest first.
		if (lft.rightChild.size() > 0)
		{
			rgttt = lft.rightChild.lastElement();
			rpath.add(rgttt);
			recGenLeftCombTNs(stree, rgttt, lftTn, rgt, rgtTn, l1, ls1, l2, ls2, rpath, op);
			// Popping the node restores rpath to end at lft for the checks and the join below.
			rpath.setSize(rpath.size() - 1);
		}

		// For ATTACH the walk also descends into the left child indexed by leftadj when that index
		// is set.
		if (op == TPartTree.ATTACH && lft.leftadj != TPartTree.NOADJ)
		{
			rgttt = lft.leftChild.get(lft.leftadj);
			rpath.add(rgttt);
			recGenLeftCombTNs(stree, rgttt, lftTn, rgt, rgtTn, l1, ls1, l2, ls2, rpath, op);
			rpath.setSize(rpath.size() - 1);
		}

		lftlabel = lft.label.lbl; String rgtlabel = rgt.label.lbl;
		String rgtword = rgt.anchorWord.word;
		// ADJOIN needs a head label starting with V and a right anchor word listed in
		// PWordLib.adjlex.
		if (op == TPartTree.ADJOIN)
		{
			if (!lftlabel.startsWith("V") || !PWordLib.adjlex.contains(rgtword))
				{ return; }
		}
		else if (op == TPartTree.INCJUNCT)
		{
			if (!lftlabel.startsWith("V") && !lftlabel.equals("MD"))
				{ return; }
			if (rgtlabel.startsWith("N"))
				{ return; }
		}
		/* don't allow that a conj-verb takes verb-objects */
		if (op == TPartTree.ATTACH || op == TPartTree.ADJOIN)
		{
			// A node whose last right link is INCJUNCT takes no further ATTACH or ADJOIN on its
			// right.
			if ((lft.rightLink.size() > 0) && (lft.rightLink.lastElement() == TPartTree.INCJUNCT))
				{ return; }
		}

		TPartTree newpt;
		newpt = genLeftCombPT(lft, rgt, rpath, op);
		// rpath[0] is the original left root, which the new train removes from its tree list in
		// favour of the joined tree.
		rgttt = rpath.get(0);

		// Feature vector and score come from the cache, so an identical template seen earlier
		// reuses its result.
		TFeatCache tfcache = getFeatScr(op, false, lft, rgt, l1, l2, rpath);
		newpt.tmpl = tfcache.tmpl;
		newpt.feature = tfcache.feat;
		newpt.score = tfcache.score;

		Vector<TTrain> updtTsn = new Vector<TTrain>();
		// The new train is built from every train involved: both joined trains and all context
		// picks.
		updtTsn.add(lftTn); updtTsn.add(rgtTn);
		for (int i = 0; i < ls1.size(); ++ i) { updtTsn.add(ls1.get(i)); }
		for (int i = 0; i < ls2.size(); ++ i) { updtTsn.add(ls2.get(i)); }

		TTrain newtree = new TTrain(updtTsn);
		// The two source roots are replaced by the joined tree, so combotree keeps one tree per
		// covered span.
		newtree.combotree.remove(rgttt); newtree.combotree.remove(rgt);
		newtree.combotree.add(newpt);
		newtree.lastpt = newpt;
		// The train stays gold only if it was gold and the new join is gold; its loss grows by the
		// join's loss.
		newtree.gold = newtree.gold && newpt.gold;
		newtree.loss += newpt.ptloss;
		newtree.score = newtree.basescore + newpt.score;

		stree.add(newtree);
	}

	private void recGenRightCombTNs(Vector<TTrain> stree, TPartTree lft, TTrain lftTn, TPartTree rgt, TTrain rgtTn, 
			Vector<TPartTree> l1, Vector<TTrain> ls1, Vector<TPartTree> l2, Vector<TTrain> ls2,
			Vector<TPartTree> lpath, Byte op)
	{
		// Mirror of recGenLeftCombTNs: the recursion walks the left frontier of the right tree and
		// passes the frontier node as rgt, while lpath[0] stays the original right root.
		TPartTree lftt;
		String lftlabel;

		if (rgt.leftChild.size() > 0)
		{
			lftt = rgt.leftChild.lastElement();
			lpath.add(lftt);
			recGenRightCombTNs(stree, lft, lftTn, lftt, rgtTn, l1, ls1, l2, ls2, lpath, op);
			lpath.setSize(lpath.size() - 1);
		}

		if (op == TPartTree.ATTACH && rgt.rightadj != TPartTree.NOADJ)
		{
			lftt = rgt.rightChild.get(rgt.rightadj);
			lpath.add(lftt);
			recGenRightCombTNs(stree, lft, lftTn, lftt, rgtTn, l1, ls1, l2, ls2, lpath, op);
			lpath.setSize(lpath.size() - 1);
		}

		lftlabel = lft.label.lbl; String rgtlabel = rgt.label.lbl;
		String lftword = lft.anchorWord.word;
		if (op == TPartTree.ADJOIN)
		{
			// ADJOIN here needs the right head label to start with V and the left anchor word to
			// be in PWordLib.adjlex.
			if (!rgtlabel.startsWith("V") || !PWordLib.adjlex.contains(lftword))
				{ return; }
		}
		else if (op == TPartTree.INCJUNCT)
		{
			if (!rgtlabel.startsWith("V") && !rgtlabel.equals("MD"))
				{ return; }
			if (lftlabel.startsWith("N"))
				{ return; }
		}
		if (op == TPartTree.ATTACH || op == TPartTree.ADJOIN)
		{
			// A node whose last left link is INCJUNCT takes no further ATTACH or ADJOIN on its
			// left.
			if ((rgt.leftLink.size() > 0) && (rgt.leftLink.lastElement() == TPartTree.INCJUNCT))
				{ return; }
		}

		TPartTree newpt;

		newpt = genRightCombPT(lft, rgt, lpath, op);
		lftt = lpath.get(0);

		/* cache tuning */
		TFeatCache tfcache = getFeatScr(op, true, lft, rgt, l1, l2, lpath);
		newpt.tmpl = tfcache.tmpl;
		newpt.feature = tfcache.feat;
		newpt.score = tfcache.score;

		Vector<TTrain> updtTsn = new Vector<TTrain>();
		updtTsn.add(lftTn); updtTsn.add(rgtTn);
		for (int i = 0; i < ls1.size(); ++ i) { updtTsn.add(ls1.get(i)); }
		for (int i = 0; i < ls2.size(); ++ i) { updtTsn.add(ls2.get(i)); }

		TTrain newtree = new TTrain(updtTsn);
		// Removes the original left root and the original right root, then adds the joined tree.
		newtree.combotree.remove(lft); newtree.combotree.remove(lftt);
		newtree.combotree.add(newpt);
		newtree.lastpt = newpt;
		newtree.gold = newtree.gold && newpt.gold;
		newtree.loss += newpt.ptloss;
		newtree.score = newtree.basescore + newpt.score;


		stree.add(newtree);
	}

	public void collectContext(Vector<Vector<TPartTree>> p1, Vector<Vector<TTrain>> s1,
		Vector<Vector<TPartTree>> p2, Vector<Vector<TTrain>> s2,
		TPartTree lft, TTrain lftTn, TPartTree rgt, TTrain rgtTn)
	{
		Vector<TPartTree> pbuf;
		Vector<TTrain> sbuf;
		int offset;

		/* **** collect all the candidates of the LEFT side ****/
		offset = 1;
		for (int coord = lft.reef.leftbound - 1; (offset <= 0) && (coord >= 0);
			coord = pbuf.firstElement().reef.leftbound - 1, ++ offset)
		{
			pbuf = new Vector<TPartTree>(); sbuf = new Vector<TTrain>();
			collectPTsTNs(coord, pbuf, sbuf);
			// A position with exactly one candidate ends the walk on that side and is not added to
			// the context.
			if (sbuf.size() == 1) { break; }
			else { p1.add(pbuf); s1.add(sbuf); }
		}

		/* **** collect all the candidates of the RIGHT side ****/
		offset = 1;
		for (int coord = rgt.reef.rightbound + 1; (offset <= 0) && (coord < sen.word.size());
			coord = pbuf.firstElement().reef.rightbound + 1, ++ offset)
		{
			pbuf = new Vector<TPartTree>(); sbuf = new Vector<TTrain>();
			collectPTsTNs(coord, pbuf, sbuf);
			if (sbuf.size() == 1) { break; }
			else { p2.add(pbuf); s2.add(sbuf); }
		}
	}

	private void collectPTsTNs(int position, Vector<TPartTree> vpts, Vector<TTrain> vots)
	{
		boolean match;
		// Takes the first built group whose spans contain position, then from each of its top
		// hypotheses the first partial tree covering it; later groups are not searched.
		for (int i = 0; i < groupbuilt.size(); ++ i)
		{
			TGroup tgroup = groupbuilt.get(i);
			match = false;
			for (int j = 0; j < tgroup.reefscope.size(); ++ j)
			{
				if (tgroup.reefscope.get(j).contain(position))
				{
					match = true; break;
				}
			}

			if (match)
			{
				for (int j = 0; j < tgroup.tophypo.size(); ++ j)
				{
					TTrain tsn = tgroup.tophypo.get(j);

					for (int k = 0; k < tsn.combotree.size(); ++ k)
					{
						TPartTree tpt = tsn.combotree.get(k);
						if (tpt.reef.contain(position))
						{
							vpts.add(tpt);
							vots.add(tsn);
							break;
						}
					}
				}
				break;
			}
		}
	}

	/** compatibility test, left and right **/
	private boolean compatible(TTrain cmp, TTrain lft, Vector<TTrain> l1, Vector<TTrain> l2)
	{
		// Two distinct trains of one group are alternatives, so combining them is rejected; the
		// same train appearing twice is allowed.
		if ((cmp != lft) && (cmp.group == lft.group)) { return false; }
		for (int i = 0; i < l1.size(); ++ i)
		{
			if ((cmp != l1.get(i)) && (cmp.group == l1.get(i).group))
				return false;
		}
		for (int i = 0; i < l2.size(); ++ i)
		{
			if ((cmp != l2.get(i)) && (cmp.group == l2.get(i).group))
				return false;
		}

		return true;
	}

	private boolean compatible(TTrain cmp, TTrain lft, TTrain rgt, Vector<TTrain> l1, Vector<TTrain> l2)
	{
		// Same rule as the four-argument form, checked against both joined trains.
		if ((cmp != lft) && (cmp.group == lft.group)) { return false; }
		if ((cmp != rgt) && (cmp.group == rgt.group)) { return false; }

		for (int i = 0; i < l1.size(); ++ i)
		{
			if ((cmp != l1.get(i)) && (cmp.group == l1.get(i).group))
				return false;
		}
		for (int i = 0; i < l2.size(); ++ i)
		{
			if ((cmp != l2.get(i)) && (cmp.group == l2.get(i).group))
				return false;
		}
		return true;
	}

	/**
	 * Duplicate the path and attach rgtpt on the right of its last node with operation 'op'.
	 * @param lft left tree
	 * @param rgtpt right tree
	 * @param rpath path from the left tree's root to the attachment node
	 * @param op operation
	 */
	private TPartTree genLeftCombPT(TPartTree lft, TPartTree rgtpt, Vector<TPartTree> rpath, Byte op)
	{
		// lfttt is the original left root, kept as the first component of the joined tree.
		TPartTree lfttt = rpath.firstElement();
		Vector<TPartTree> comppath = new Vector<TPartTree>();
		TPartTree.dupPath(rpath, 0, comppath);
		TPartTree newpt = comppath.firstElement();
		// From here rpath refers to comppath, so the changes below go to the nodes dupPath placed
		// there, and newpt is the first of them.
		rpath = comppath;

		TPartTree rootpt = rpath.lastElement();
		// The right tree is added to the last path node, the attachment point found by the
		// frontier walk.
		rootpt.addOnRight(rgtpt, op);
		if ((op == TPartTree.ATTACH) || (op == TPartTree.ADJOIN))
		{
			if (rpath.size() > 1)
			{
				TPartTree parentpt = rpath.get(rpath.size() - 2);
				// The attachment node's parent re-checks its adjacency status after the attachment
				// node gained a child.
				parentpt.checkAdjStatus(rootpt, true);
			}
		}

		/* *** update the reefs along the path */
		TPartTree t1;
		TReef nreef;
		// Every path node now ends where rgtpt ends; for example nodes spanning 0 to 3 and 2 to 3
		// joined with 4 to 6 become 0 to 6 and 2 to 6.
		for (int i = 0; i < rpath.size(); ++ i)
		{
			t1 = rpath.get(i);
			nreef = new TReef(t1.reef.leftbound, rgtpt.reef.rightbound);
			t1.reef = nreef;
		}

		// The two source roots are stored so recUpdateFeatWt can walk back through every join that
		// built this tree.
		newpt.component = new Vector<TPartTree>();
		newpt.component.add(lfttt);
		newpt.component.add(rgtpt);

		/** *** gold reference processing *************/
		if (parser.intrain)
		{
			/** *** set 'gold' property and compute 'loss' **/
			newpt.gold = false;
			// The join is gold only when both pieces are gold and rgtpt's gold node passes
			// hasGoldParent against the gold node of the attachment node lft.
			boolean bothgold = (lfttt.gold && rgtpt.gold);
			TGoldTree goldparent = lft.goldpath; TGoldTree goldchild = rgtpt.goldpath;
			if (bothgold && goldchild.hasGoldParent(goldparent, op))
				{ newpt.gold = true; }
			/* *** compute loss of a new partial tree */
			newpt.ptloss = compLoss(lft, rgtpt, false, op);
		}

		return newpt;
	}

	private TPartTree genRightCombPT(TPartTree lftpt, TPartTree rgt, Vector<TPartTree> lpath, Byte op)
	{
		TPartTree rgttt = lpath.firstElement();
		Vector<TPartTree> comppath = new Vector<TPartTree>();
		TPartTree.dupPath(lpath, 0, comppath);
		TPartTree newpt = comppath.firstElement();
		lpath = comppath;

		TPartTree rootpt = lpath.lastElement();
		rootpt.addOnLeft(lftpt, op);
		if ((op == TPartTree.ATTACH) || (op == TPartTree.ADJOIN))
		{
			if (lpath.size() > 1)
			{
				TPartTree parentpt = lpath.get(lpath.size() - 2);
				parentpt.checkAdjStatus(rootpt, false);
			}
		}

		/* *** update the reefs along the path */
		TPartTree t1;
		TReef nreef;
		for (int i = 0; i < lpath.size(); ++ i)
		{
			t1 = lpath.get(i);
			// Every path node now starts where lftpt starts, mirroring the bound update in
			// genLeftCombPT.
			nreef = new TReef(lftpt.reef.leftbound, t1.reef.rightbound);
			t1.reef = nreef;
		}

		newpt.component = new Vector<TPartTree>();
		newpt.component.add(lftpt);
		newpt.component.add(rgttt);

		/** *** gold reference processing  ****/
		if (parser.intrain)
		{
			/** *** set 'gold' **/
			newpt.gold = false;
			boolean bothgold = (lftpt.gold && rgttt.gold);
			TGoldTree goldparent = lftpt.goldpath; TGoldTree goldchild = rgt.goldpath;
			// Here the test runs on lftpt's gold node against the gold node of the attachment node
			// rgt.
			if (bothgold && goldparent.hasGoldParent(goldchild, op))
				{ newpt.gold = true; }
			/* *** compute loss of a new partial tree */
			newpt.ptloss = compLoss(lftpt, rgt, true, op);
		}

		return newpt;
	}

	/**
	 * Loss of a wrong join: 0 if the join matches gold; otherwise 1 plus the gold children that
	 * this join would cut off.
	 */
	int compLoss_fancy(TPartTree lft, TPartTree rgt, boolean isRgt, Byte op)
	{
		/*** first find if loss occurs - **/
		int addloss = 0;
		if (!isRgt)
		{
			if (!(rgt.goldpath.hasGoldParent(lft.goldpath, op)))
				{ ++ addloss; }
		}
		else
		{
			if (!(lft.goldpath.hasGoldParent(rgt.goldpath, op)))
				{ ++ addloss; }
		}

		// A join that matches gold adds no further loss.
		if (addloss == 0) { return 0; }

		/***
		 * very quick and dirty way to calculate loss for addOnRight
		 */
		TGoldTree tnode = lft.goldpath; if (!isRgt)
			{ if (tnode.rightChild.size() > 0)
				{ tnode = tnode.rightChild.lastElement(); } else { tnode = null; } }
		// Walks down the last right children of lft's gold node and counts gold right children
		// beyond rgt's anchor; for example children at 7 and 9 with rgt anchored at 6 add 2.
		while(tnode != null)
		{
			for (int i = 0; i < tnode.rightChild.size(); ++ i)
			{
				if (tnode.rightChild.get(i).anchorIdx > rgt.anchorIdx)
				{ ++ addloss; }
			}

			if (tnode.rightChild.size() > 0)
				{ tnode = tnode.rightChild.lastElement(); } else { tnode = null; }
		}

		tnode = rgt.goldpath; if (isRgt)
			{ if (tnode.leftChild.size() > 0)
				{ tnode = tnode.leftChild.firstElement(); } else { tnode = null; } }
		// Mirror walk down the first left children of rgt's gold node, counting gold left children
		// before lft's anchor.
		while(tnode != null)
		{
			for (int i = 0; i < tnode.leftChild.size(); ++ i)
			{
				if (tnode.leftChild.get(i).anchorIdx < lft.anchorIdx)
				{ ++ addloss; }
			}

			if (tnode.leftChild.size() > 0)
				{ tnode = tnode.leftChild.firstElement(); } else { tnode = null; }
		}

		return addloss;
	}

	/**
	 * Plain loss used by both join builders: 1 when the join disagrees with gold, else 0.
	 */
	int compLoss(TPartTree lft, TPartTree rgt, boolean isRgt, Byte op)
	{
		/*** first find if loss occurs - ****/
		int addloss = 0;
		if (!isRgt)
		{
			if (!(rgt.goldpath.hasGoldParent(lft.goldpath, op)))
				{ ++ addloss; }
		}
		else
		{
			if (!(lft.goldpath.hasGoldParent(rgt.goldpath, op)))
				{ ++ addloss; }
		}

		return addloss;
	}

	private TFeatCache getFeatScr(Byte op, boolean rgtlft,
		TPartTree lft, TPartTree rgt, Vector<TPartTree> l1, Vector<TPartTree> l2, Vector<TPartTree> rpath)
	{
		TFeatCache tfcache;
		// The template combines operation, direction, both trees and both context lists; a hit on
		// it skips feature building and scoring.
		TFeatTmpl tmpl = new TFeatTmpl(op, rgtlft, lft, rgt, l1, l2);
		tfcache = featcache.get(tmpl);
		++ cachevisit;
		if (tfcache == null)
		{
			tfcache = new TFeatCache();
			tfcache.tmpl = tmpl;
			featcache.put(tmpl, tfcache);

			// The operation becomes the feature prefix letter: T for ATTACH, C for INCJUNCT, A for
			// ADJOIN.
			if (op == TPartTree.ATTACH)
			{
				tfcache.feat = genCombFeature("T", rgtlft, lft, rgt, l1, l2, rpath);
			}
			else if (op == TPartTree.INCJUNCT)
			{
				tfcache.feat = genCombFeature("C", rgtlft, lft, rgt, l1, l2, rpath);
			}
			else if (op == TPartTree.ADJOIN)
			{
				tfcache.feat = genCombFeature("A", rgtlft, lft, rgt, l1, l2, rpath);
			}
			else
			{
				PDebug.println("*** UNEXPECTED OPERATION ***");
			}

			// Score is computed once per template while the cache lives; learn clears the cache
			// after weights move.
			tfcache.score = wt.getScore(tfcache.feat);
		}
		else
		{
			++ cachehit;
		}

		return tfcache;
	}

	private Vector<String> genCombFeature(String op, boolean rgtlft,
		TPartTree lft, TPartTree rgt, Vector<TPartTree> l1, Vector<TPartTree> l2, Vector<TPartTree> rpath)
	{
		Vector<String> rt = new Vector<String>();

		/* op & direction */
		String dir = op;
		// dir is the operation letter plus L or R, for example TL when rgt joins the left tree.
		if (!rgtlft) { dir += "L";}
		else { dir += "R"; }

		/* pos label and word */
		String tmp = dir + "|LP:" + lft.label.toString() + "|RP:" + rgt.label.toString();
		rt.add(dir + "|LP:" + lft.label.toString());
		rt.add(dir + "|LW:" + lft.anchorWord.word);
		rt.add(dir + "|LP:" + lft.label.toString() + "|LW:" + lft.anchorWord.word);
		rt.add(dir + "|RP:" + rgt.label.toString());
		rt.add(dir + "|RW:" + rgt.anchorWord.word);
		rt.add(dir + "|RP:" + rgt.label.toString() + "|RW:" + rgt.anchorWord.word);
		rt.add(tmp);
		rt.add(tmp + "|LW:" + lft.anchorWord.word);
		rt.add(tmp + "|RW:" + rgt.anchorWord.word);
		rt.add(tmp + "|LW:" + lft.anchorWord.word + "|RW:" + rgt.anchorWord.word);
		rt.add(dir + "|LW:" + lft.anchorWord.word + "|RW:" + rgt.anchorWord.word);

		/** **** sibling features **********/
		TPartTree sibpmark = null; Byte siblink = TPartTree.UNKNOWN;
		// parenttree is the tree receiving the join: lft when rgtlft is false, rgt when true;
		// playchild and playrlink are its side facing the other tree.
		TPartTree parenttree = lft; Vector<TPartTree> playchild = lft.rightChild;
		Vector<Byte> playrlink = lft.rightLink; Vector<TPartTree> playlchild = lft.leftChild;
		Vector<Byte> playllink = lft.leftLink;
		if (rgtlft)
		{
			parenttree = rgt; playchild = rgt.leftChild;
			playrlink = rgt.leftLink; playlchild = rgt.rightChild;
			playllink = rgt.rightLink;
		}
		// With at least two path nodes, sibpmark is the node just above the attachment point, and
		// its link to parenttree names the sibling context.
		if (rpath.size() >= 2)
		{
			sibpmark = rpath.get(rpath.size() - 2);
			siblink = sibpmark.getLink(parenttree);
		}
		addSibFeature(sibpmark, siblink,
			parenttree, rgtlft ? lft : rgt,
			playchild, playrlink, playlchild, playllink, rt, dir);

		/****** POS of the two words outside each side ****/

		Vector<String> fstr = new Vector<String>();
		int offset;
		// Tags one and two words beyond each side, with # past the sentence edge; a left tree
		// starting at word 0 gets FL1P:# and FL2P:#.
		for (int i = 1; i <= 2; ++ i)
		{
			offset = lft.reef.leftbound - i;
			if (offset >= 0) { fstr.add("|FL" + i + "P:" + sen.goldpos.get(offset).toString()); }
			else { fstr.add("|FL" + i + "P:#"); }

			offset = rgt.reef.rightbound + i;
			if (offset < sen.word.size()) { fstr.add("|FR" + i + "P:" + sen.goldpos.get(offset).toString()); }
			else { fstr.add("|FR" + i + "P:#"); }
		}
		// Four single outside-tag features, then all six pairs of them.
		for (int i = 0; i < fstr.size(); ++ i)
		{
			rt.add(tmp + fstr.get(i));
		}

		for (int i = 0; i < fstr.size() - 1; ++ i)
		{
			for (int j = i + 1; j < fstr.size(); ++ j)
			{
				rt.add(tmp + fstr.get(i) + fstr.get(j));
			}
		} 

		/** ****** subcat frame features  ******/
		addHalfCheckFeature(parenttree, op, rgtlft ? lft : rgt, rgtlft, rt);
		recAddCheckFeature(lft, true, rt);
		recAddCheckFeature(rgt, false, rt);

		/** **** features measuring the change of subcat **************/
		/** **** left first */
		if (rgtlft && (lft.reef.leftbound == 0))
		{
			TPartTree tpt;
			TPartTree tpthead = null;
			Byte block = TPartTree.ATTACH;
			for (int i = 0; i < rpath.size(); ++ i)
			{
				tpt = rpath.get(i);

				if (tpthead == null)
				{
					/* incjunct check feature */
					addHalfCheckFeature(null, "X", rgt, !rgtlft, rt);
				}
				else
				{
					/* check block */
					block = tpthead.getLink(tpt);
					Byte nblock = TPartTree.UNKNOWN;
					if (i < rpath.size() - 1)
					{
						TPartTree seq = rpath.get(i + 1);
						nblock = tpt.getLink(seq);
					}
					else if (op.equals("C")) { nblock = TPartTree.INCJUNCT; }

					// A node whose next link is INCJUNCT gets no check feature.
					if (!nblock.equals(TPartTree.INCJUNCT))
						{ addCheckFeature(tpthead, block, tpt, rt); }
				}

				tpthead = tpt;
			}
		}

		// Mirror of the block above for a right tree ending at the last word, joined into the left
		// tree.
		if (!rgtlft && (rgt.reef.rightbound == sen.word.size() - 1))
		{
			TPartTree tpt;
			TPartTree tpthead = null;
			Byte block = TPartTree.ATTACH;
			for (int i = 0; i < rpath.size(); ++ i)
			{
				tpt = rpath.get(i);

				if (tpthead == null)
				{
					/* incjunct check feature */
					addHalfCheckFeature(null, "X", lft, !rgtlft, rt);
				}
				else
				{
					/* check block */
					block = tpthead.getLink(tpt);
					Byte nblock = TPartTree.UNKNOWN;
					if (i < rpath.size() - 1)
					{
						TPartTree seq = rpath.get(i + 1);
						nblock = tpt.getLink(seq);
					}
					else if (op.equals("C")) { nblock = TPartTree.INCJUNCT; }

					if (!nblock.equals(TPartTree.INCJUNCT))
					{ addCheckFeature(tpthead, block, tpt, rt); }
				}

				tpthead = tpt;
			}
		}

		/** ***** full length check feature **************/
		if ((lft.reef.leftbound == 0) && (rgt.reef.rightbound == sen.word.size() - 1))
		{
			addCheckFeature(null, TPartTree.UNKNOWN, parenttree, rt);
		}

		return rt;
	}

	/** 
	 * Recursively add check features along the inner frontier of a tree:
	 * the right side of the left tree, or the left side of the right tree.
	 * @param tpt
	 * @param isLeft true if tpt is the left tree
	 * @param rt
	 **/
	private void recAddCheckFeature(TPartTree tpt, boolean isLeft, Vector<String> rt)
	{
		// For the left tree the inner side is its right side, for the right tree its left side.
		Vector<TPartTree> playchild = tpt.leftChild; Vector<Byte> playlink = tpt.leftLink;
		if (isLeft)
		{
			playchild = tpt.rightChild; playlink = tpt.rightLink;
		}
		if (playchild.size() == 0) { return; }
		/* this is right most order */
		TPartTree onlyMarkSib = playchild.lastElement();
		Byte onlyMarkBlk = playlink.lastElement();

		// INCJUNCT links add no check feature, but the walk still continues through the child.
		if (playlink.lastElement() != TPartTree.INCJUNCT)
			{ addCheckFeature(tpt, onlyMarkBlk, onlyMarkSib, rt); }

		// Recursion ends at the first node with no child on the inner side.
		recAddCheckFeature(onlyMarkSib, isLeft, rt);
	}

	/**
	 * Subcat features of a node from its attached children on both sides,
	 * alone and together with its parent and link.
	 * @param parent
	 * @param siblink
	 * @param onlyMarkSib
	 * @param rt
	 */
	private void addCheckFeature(TPartTree parent, Byte siblink,
								 TPartTree onlyMarkSib, Vector<String> rt) {
			// Mark the current child feature (although we no longer emphasize the direction)
			String tmp = "K|H:" + onlyMarkSib.label.toString();
			// lsib and rsib list the labels of ATTACH children in vector order; fbk1 and fbk2 keep
			// the last one of each side, # when there is none.
			String lsib = "|L:";
			String rsib = "|R:";

			String fbk1 = "#";
			String fbk2 = "#";
			for (int i = 0; i < onlyMarkSib.leftChild.size(); ++i) {
				Byte childlink = onlyMarkSib.leftLink.get(i);
				if (childlink == TPartTree.ATTACH) {
					String mark = onlyMarkSib.leftChild.get(i).label.toString();
					lsib += "-" + mark;
					fbk1 = mark;
				}
			}
			for (int i = 0; i < onlyMarkSib.rightChild.size(); ++i) {
				Byte childlink = onlyMarkSib.rightLink.get(i);
				if (childlink == TPartTree.ATTACH) {
					String mark = onlyMarkSib.rightChild.get(i).label.toString();
					rsib += "-" + mark;
					fbk2 = mark;
				}
			}

			// Mark the current child feature
			rt.add(tmp + lsib);
			rt.add(tmp + rsib);
			rt.add(tmp + lsib + rsib);
			rt.add(tmp + "|LB:" + fbk1);
			rt.add(tmp + "|RB:" + fbk2);
			rt.add(tmp + "|LB:" + fbk1 + "|RB:" + fbk2);

			// Mark the parent plus current child feature
			String mark = "|P:#";
			// Without a parent the parent part is |P:#, so root-level features stay distinct from
			// attached ones.
			if (parent != null) {
				mark = "|P:" + parent.label.toString() + "|K:" + siblink;
			}

			rt.add(tmp + mark + lsib);
			rt.add(tmp + mark + rsib);
			rt.add(tmp + mark + lsib + rsib);
			rt.add(tmp + mark + "|LB:" + fbk1);
			rt.add(tmp + mark + "|RB:" + fbk2);
			rt.add(tmp + mark + "|LB:" + fbk1 + "|RB:" + fbk2);

			// Lexical mark on the current child
			if (onlyMarkSib.label.toString().startsWith("V")) {
					String veob = "|HX:" + onlyMarkSib.anchorWord.word;
					rt.add(tmp + veob + lsib);
					rt.add(tmp + veob + rsib);
					rt.add(tmp + veob + lsib + rsib);
					rt.add(tmp + mark + veob + lsib);
					rt.add(tmp + mark + veob + rsib);
					rt.add(tmp + mark + veob + lsib + rsib);
			}
	}
	
	private void addHalfCheckFeature(TPartTree parent, String paction,
		TPartTree ctree, boolean cdir, Vector<String> rt)
	{
		/* set the direction */
		String tmp = "F";
		// cdir true uses the right side of ctree, false the left side, and the direction letter
		// records which.
		if (!cdir) { tmp += "L"; }
		else { tmp += "R"; }
		tmp += "|H:" + ctree.label.toString();

		String lsib = "|F:"; String fbk1 = "#";
		Vector<TPartTree> playchild = ctree.leftChild; Vector<Byte> playlink = ctree.leftLink;
		if (cdir)
		{
			playchild = ctree.rightChild; playlink = ctree.rightLink;
		}

		// Only ATTACH children are listed; fbk1 ends as the last ATTACH label, # if none.
		for (int i = 0; i < playchild.size(); ++ i)
		{
			Byte childlink = playlink.get(i);
			if (childlink == TPartTree.ATTACH)
			{
				String mark = playchild.get(i).label.toString();
				lsib += "-" + mark; fbk1 = mark;
			}
		}

		rt.add(tmp + lsib);
		rt.add(tmp + "|B:" + fbk1);

		// The parent variants are added only when a parent is given; the callers in genCombFeature
		// pass parenttree or null.
		if (parent != null)
		{
			String mark = "|P:" + parent.label.toString()
				+ "|K:" + paction;

			rt.add(tmp + mark + lsib);
			rt.add(tmp + mark + "|B:" + fbk1);
		}

		if (ctree.label.toString().startsWith("V"))
		{
			String veob = "|HX:" + ctree.anchorWord.word;
			rt.add(tmp + veob + lsib);

			if (parent != null)
			{
				String mark = "|P:" + parent.label.toString()
					+ "|K:" + paction;
				rt.add(tmp + mark + veob + lsib);
			}
		}

	}

	private void addSibFeature(TPartTree sibpmark, Byte siblink, 
		TPartTree parenttree, TPartTree child, Vector<TPartTree> playchild, Vector<Byte> playrlink,
		Vector<TPartTree> playlchild, Vector<Byte> playllink, Vector<String> rt, String mainfeat)
	{
		boolean playverb = parenttree.label.toString().startsWith("V");
		String feature;

		/** the following is templates relattach2 ****/
		Integer relattach2 = -1;
		String pw2, pv2p;
		feature = mainfeat;
		feature += "|CP:" + child.label.toString();
		String cpfeat = feature;
		feature += "|PP:" + parenttree.label.toString();
		pw2 = feature + "|PW:" + parenttree.anchorWord.word;
		// relattach2 is a fixed -1 appended as text, so every PV feature carries that same marker.
		pv2p = feature + "|PV:" + relattach2 + parenttree.label.toString();
		/* sib pattern tags */
		String marksibp = ""; String marksibpw = "";

		if (sibpmark != null)
		{
			marksibp = feature + "|G" + siblink + "P:" + sibpmark.label.toString();
			marksibpw = pw2 + "|G" + siblink + "P:" + sibpmark.label.toString();
		}

		/* get side collection */
		Vector<TPartTree> side = new Vector<TPartTree>(); Vector<Byte> slink = new Vector<Byte>();
		int i;
		// side lists the inner-side children from last to first, then the head itself with SELF,
		// then the outer-side children in order.
		for (i = playchild.size() - 1; i >= 0; i --)
		{
			side.add(playchild.get(i));
			slink.add(playrlink.get(i));
		}
		side.add(parenttree); slink.add(TPartTree.SELF);
		for (i = 0; i < playlchild.size(); ++ i)
		{
			side.add(playlchild.get(i));
			slink.add(playllink.get(i));
		}

		String curfeat = cpfeat;
		String curfeatpw = feature;
		String curfeatv2p = pw2;
		String correfr = marksibp;
		String correfrw = marksibpw;
		// Each step appends one |S<link>P:<label> to a growing chain and emits it, so n side
		// entries give n features per chain, plus a third chain for verb heads.
		for (i = 0; i < side.size(); ++ i)
		{
			TPartTree tar = side.get(i);
			Byte link = slink.get(i);
			feature = "|S" + link + "P:" + tar.label.toString();

			curfeat += feature;
			rt.add(curfeat);

			curfeatpw += feature;
			rt.add(curfeatpw);

			if (playverb)
			{
				curfeatv2p += feature;
				rt.add(curfeatv2p);
			}
		}

	}

	/******
	 * Move weight from the top hypothesis' features to the gold ones.
	 * Returns false if both share the same feature vector.
	 * @param tgroup
	 * @param round
	 */
	private boolean updateLocalFeatWt(TGroup tgroup, int round)
	{
		TTrain topmax = tgroup.tophypo.firstElement();

		boolean wtupdated = false;
		// Feature vectors are compared by reference; two hypotheses that got the same cached
		// vector count as equal and produce no update.
		if (topmax.lastpt.feature != tgroup.goldtrain.lastpt.feature)
		{
			wtupdated = true;
			// Step is the wrong tree's loss plus one; for example ptloss 0 moves each feature by
			// 1.
			int goldtermloss = topmax.lastpt.ptloss + 1;
			wt.updateFeat(topmax.lastpt.feature, -1 * goldtermloss, round);
			wt.updateFeat(tgroup.goldtrain.lastpt.feature, goldtermloss, round);
		}
		return wtupdated;
	}

	private void updateHistFeatWt(TGroup tgroup, int rounds)
	{
		int rdp = 0; float decay = 1.0f;
		// rdp counts the top hypotheses ranked ahead of the first gold one; if none is gold, rdp
		// is the whole list size.
		for (int i = 0; i < tgroup.tophypo.size(); ++ i)
		{
			TTrain tsn = tgroup.tophypo.get(i);
			if (tsn.gold) { break; }
			++ rdp;
		}
		// Each wrong hypothesis gets an equal share of -1; for example rdp 4 gives -0.25. With rdp
		// 0 the next loop breaks at once, so the step is never applied.
		float stepsize = -1.0f * decay / rdp;

		for (int i = 0; i < tgroup.tophypo.size(); ++ i)
		{
			TTrain tsn = tgroup.tophypo.get(i);
			if (tsn.gold) { break; }
			recUpdateFeatWt(tsn.lastpt, stepsize, rounds);
		}
		// The gold train is raised by the full step only when some wrong hypothesis was lowered.
		if (rdp > 0) { recUpdateFeatWt(tgroup.goldtrain.lastpt, decay, rounds); }
	}

	private void recUpdateFeatWt(TPartTree topt, float iter, int rounds)
	{
		// Updates this join's features and then each component's, so every join in the tree's
		// history moves by the same step.
		wt.updateFeat(topt.feature, iter, rounds);

		for (int i = 0; i < topt.component.size(); ++ i)
		{
			recUpdateFeatWt(topt.component.get(i), iter, rounds);
		}
	}

	private void reorderHypo(TGroup tgroup, PFeatLib wtlib)
	{
		TFeatCache tfcache;
		for (int i = 0; i < tgroup.allhypo.size(); ++ i)
		{
			TTrain tn = tgroup.allhypo.get(i);
			// Reuses the cached entry for the tree's template or makes one from the tree's own
			// template and features, then rescoring with current weights updates the stored score.
			tfcache = featcache.get(tn.lastpt.tmpl); if (tfcache == null)
			{
				tfcache = new TFeatCache();
				tfcache.tmpl = tn.lastpt.tmpl;
				tfcache.feat = tn.lastpt.feature;
			}
			tfcache.score = wtlib.getScore(tfcache.feat);
			featcache.put(tn.lastpt.tmpl, tfcache);

			tn.lastpt.score = tfcache.score;
			// Hypothesis score is rebuilt from basescore plus the new last-tree score, matching
			// the rule used when the train was built.
			tn.score = tn.basescore + tn.lastpt.score;
		}

		// Top hypotheses are rebuilt after every rescoring so the driver's first-element lookups
		// see the new order.
		tgroup.genTopHypo();
	}
}
