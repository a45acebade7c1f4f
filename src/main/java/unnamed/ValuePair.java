package unnamed;

import android.util.Pair;

/**
 * The platform's Pair under the name its callers use.
 */
public class ValuePair<F, S> extends Pair<F, S> {

    public ValuePair(F first, S second) {
        super(first, second);
    }
}
