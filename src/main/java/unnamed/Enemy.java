package unnamed;

/** A foe that is gone for good once killed. */
public class Enemy extends Actor {
    /**
     * Can be struck only while params[1] is above 0.
     */
    boolean hostile() {
        return params[1] > 0;
    }

    public void think() {
        fight();
    }
}
