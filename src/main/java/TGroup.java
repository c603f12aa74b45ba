/*
 * Keeps the competing hypotheses for a set of reef scopes and selects the best BEAM_SIZE of them
 * into tophypo, which display prints under a header of the scopes.
 */
import java.util.PriorityQueue;
import java.util.Vector;

public class TGroup {

    public Vector<TTrain> tophypo = new Vector<TTrain>();
    public Vector<TTrain> allhypo = new Vector<TTrain>();
    public TTrain goldtrain;
    public Vector<TReef> reefscope = new Vector<TReef>();

    public float grpscore;

    /**
     * Once the queue is full, a candidate replaces its head only with a strictly higher score.
     * Polling then fills tophypo from the last slot backwards, which reverses the queue order. An
     * empty allhypo leaves tophypo empty.
     */
    public void genTopHypo() {
	TTrainComp comp = new TTrainComp();
	PriorityQueue<TTrain> beam = new PriorityQueue<TTrain>(parser.BEAM_SIZE, comp);
	for (int ae = 0; ae < allhypo.size(); ae ++) {
	    TTrain acttrain = allhypo.get(ae);
	    if (beam.size() < parser.BEAM_SIZE) {
		beam.add(acttrain);
	    } else {
		TTrain prune = beam.peek();
		if (acttrain.score > prune.score) {
		    beam.poll();
		    beam.add(acttrain);
		}
	    }
	}
	tophypo.setSize(beam.size());
	for (int ae = 0; ae < tophypo.size(); ae ++) {
	    tophypo.setElementAt(beam.poll(), tophypo.size()-1-ae);
	}    
    }

    public void display(StringBuffer s) {
	s.append("=== ");	
	for (int c = 0; c < reefscope.size(); c++) {
	    if (c != 0) s.append("|");
	    (reefscope.get(c)).display(s);
	}
	s.append("\n");

	for (int e = 0; e < tophypo.size(); e ++) {
	    TTrain acttrain = tophypo.get(e);
	    acttrain.display(s);
	    s.append("\n");
	}	
    }

}
