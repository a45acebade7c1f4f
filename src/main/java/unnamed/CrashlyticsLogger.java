/*
 * Writes to android.util.Log under a single tag, with each level offered with and without a
 * Throwable; the one-argument forms pass null. A message is written when its level is at or above
 * the threshold, which starts at INFO, or when Log.isLoggable allows that level for the tag.
 */
package unnamed;

import android.util.Log;

public class CrashlyticsLogger {

    /**
     * This is the instance getInstance returns; MarkerFile logs its errors through it.
     */
    static final CrashlyticsLogger sharedLogger = new CrashlyticsLogger("FirebaseCrashlytics");

    private final String tag;
    private int level;

    public CrashlyticsLogger(String tag) {
        this.tag = tag;
        level = Log.INFO;
    }

    private boolean isLoggable(int level) {
        // With the threshold at INFO (4), DEBUG (3) passes only when Log.isLoggable(tag, DEBUG) is
        // true, while INFO, WARN and ERROR always pass.
        return this.level <= level || Log.isLoggable(tag, level);
    }

    public static CrashlyticsLogger getInstance() {
        return sharedLogger;
    }

    public void debug(String message) {
        debug(message, null);
    }

    public void debug(String message, Throwable e) {
        if (isLoggable(Log.DEBUG)) {
            Log.d(tag, message, e);
        }
    }

    public void error(String message) {
        error(message, null);
    }

    public void error(String message, Throwable e) {
        if (isLoggable(Log.ERROR)) {
            Log.e(tag, message, e);
        }
    }

    public void info(String message) {
        info(message, null);
    }

    public void info(String message, Throwable e) {
        if (isLoggable(Log.INFO)) {
            Log.i(tag, message, e);
        }
    }

    public void warn(String message) {
        warn(message, null);
    }

    public void warn(String message, Throwable e) {
        if (isLoggable(Log.WARN)) {
            Log.w(tag, message, e);
        }
    }
}
