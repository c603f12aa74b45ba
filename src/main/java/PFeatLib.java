import java.util.Hashtable;
import java.util.Vector;

// Feature weights of the perceptron
public class PFeatLib {
	public Hashtable<String, Float> weight = new Hashtable<String, Float>();

	/**
	 * Sums the weights of the features; an unseen feature weighs 0.
	 */
	public float getScore(Vector<String> feat) {
		float score = 0;
		for (int i = 0; i < feat.size(); i++) {
			Float w = weight.get(feat.get(i));
			if (w != null) score += w.floatValue();
		}
		return score;
	}

	/**
	 * Adds delta to the weight of each feature; round is the training step it is made in.
	 */
	public void updateFeat(Vector<String> feat, float delta, int round) {
		for (int i = 0; i < feat.size(); i++) {
			Float w = weight.get(feat.get(i));
			// A feature's first update stores delta itself, so each weight is the sum of every
			// delta given to it.
			weight.put(feat.get(i), (w == null ? 0 : w.floatValue()) + delta);
		}
	}
}
