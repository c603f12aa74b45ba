import java.util.Vector;

// A hypothesis: the partial trees that cover its group, with its gold flag, loss and score
public class TTrain {
	public TGroup group;
	public boolean gold;
	public int loss;
	public TPartTree lastpt;
	public Vector<TPartTree> combotree = new Vector<TPartTree>();
	public float basescore;
	public float score;

	public TTrain(TGroup g) {
		group = g;
	}

	/**
	 * Joins the distinct trains given; the same train may stand twice. The caller swaps in the new
	 * tree and adds its score.
	 */
	public TTrain(Vector<TTrain> trains) {
		gold = true;
		Vector<TTrain> joined = new Vector<TTrain>();
		for (int i = 0; i < trains.size(); i++) {
			TTrain tn = trains.get(i);
			// TTrain keeps Object's equals, so contains matches the same instance only.
			if (joined.contains(tn)) continue;
			joined.add(tn);
			combotree.addAll(tn.combotree);
			gold = gold && tn.gold;
			loss += tn.loss;
			// Sums the full scores of the joined trains; the new tree's score comes from the
			// caller.
			basescore += tn.score;
		}
	}

	public void display(StringBuffer s) {
		s.append("score " + score + " loss " + loss + (gold ? " gold" : "") + "\n");
		// lastpt must be set before display is called.
		lastpt.display(s, " ");
	}
}
