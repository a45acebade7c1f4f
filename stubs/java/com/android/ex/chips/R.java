// Stand-in for the R class of the AOSP chips library (com.android.ex.chips), which no registry
// serves: the ids the app reads from it are the app's own ids of the same names.
package com.android.ex.chips;

public final class R {
    public static final class id {
        public static final int icon = com.garnelin.cirrusinsight.R.id.icon;
        public static final int text = com.garnelin.cirrusinsight.R.id.text;
    }
}
