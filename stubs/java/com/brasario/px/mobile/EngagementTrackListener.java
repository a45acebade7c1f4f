// Stand-in for the engagement SDK core (com.brasario.px.mobile), which no registry serves:
// what an engagement controller reports about the engagement it shows.
package com.brasario.px.mobile;

import org.json.JSONObject;

public interface EngagementTrackListener {

    /** The "action" values the engagement page sends through the JS bridge, upper-cased. */
    enum ActionType {
        CLOSEWEBVIEW,
        OPENEXTERNALLINK,
        TOUCH_AREA,
        START_DOM_PARSER,
        STOP_DOM_PARSER
    }

    void trackAction(JSONObject engagement, ActionType actionType, JSONObject properties);

    void onEngagementDismissed(String engagementId);
}
