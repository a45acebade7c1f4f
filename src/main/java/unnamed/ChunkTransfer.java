/*
 * Sleeps for a source's reported length, returning false without sleeping when that length is -1.
 */
package unnamed;

import java.io.IOException;

public final class ChunkTransfer {

    public static boolean transferChunk(Sleeper sleeper, LengthSource source) throws InterruptedException, IOException {
        long length = source.length();
        if (length == -1) {
            return false;
        }
        sleeper.sleep(length);
        return true;
    }
}
