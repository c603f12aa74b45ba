import java.util.Comparator;

// Orders hypotheses by ascending score, so a queue's head is the weakest
public class TTrainComp implements Comparator<TTrain> {
	public int compare(TTrain t1, TTrain t2) {
		// Float.compare avoids the rounding that casting a score difference to int would bring.
		return Float.compare(t1.score, t2.score);
	}
}
