import java.util.Vector;

// cached feature strings of a template together with their score
class TFeatCache {
	public TFeatTmpl tmpl;
	public Vector<String> feat;
	public float score;

	public TFeatCache(Vector<String> _feat, float _score) {
		feat=_feat;
		score=_score;
	}

	public TFeatCache() {
	}
}
