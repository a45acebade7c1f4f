/*
 * A callback that receives a result type string and a Bundle of results.
 */
package unnamed;

import android.os.Bundle;

public interface ResultListener {
   void onResult(String resultType, Bundle results);
}
