// Stand-in for the engagement SDK core (com.brasario.px.mobile.tracker), which no registry
// serves: a receiver of the touches, keys and menu selections made in the app's windows.
package com.brasario.px.mobile.tracker;

import android.view.KeyEvent;
import android.view.MenuItem;

public interface TouchTarget {

    String getName();

    void handleTouch(TouchSnapshot snapshot);

    boolean onKey(KeyEvent event);

    void onMenuItemSelected(int featureId, MenuItem item);
}
