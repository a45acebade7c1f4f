// Stand-in for the engagement SDK core (com.brasario.px.mobile), which no registry serves:
// writes the SDK's debug lines to logcat.
package com.brasario.px.mobile;

import android.util.Log;

public class Logger {

    private final String tag;

    public Logger(String tag) {
        this.tag = tag;
    }

    /** The message is a String.format pattern when arguments follow it. */
    public void debug(String message, Object... args) {
        Log.d(tag, args.length == 0 ? message : String.format(message, args));
    }

    public void verbose(String message) {
        Log.v(tag, message);
    }
}
