/*
 * Stores in-app engagements and the event triggers that can show them, and picks which engagement
 * an incoming event should show. updateEngagements writes two maps into the caller's
 * engagementMetaData object. "metaData" holds one record per engagement id. "triggers" groups
 * condition sets by event type name, keyed by engagement id or id$_index. selectEngagementId reads
 * those maps plus a "history" map, filters entries by qualification scope, throttling, TTL and
 * conditions, and ranks the survivors through Candidate. Conditions are checked by
 * evaluateCondition, and the injected clock supplies every current time used.
 */
package com.brasario.px.mobile;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.brasario.px.mobile.internal.Utils;

/**
 * Holds no engagement state besides the clock: all data lives in the JSONObject passed in, and
 * both updateEngagements and selectEngagementId change it in place.
 */
class EngagementEvaluator {

    /**
     * Gives the current time in milliseconds for arrival stamps, TTL expiry and the relative date
     * operators, read again on each use.
     */
    private final Clock clock;

    /**
     * Parsed with valueOf from a payload's qualificationScope.type string. ONCE blocks an
     * engagement once any history entry exists for it; ONCE_PER_SESSION blocks it only when that
     * entry contains the current session id.
     */
    enum QualificationScope {
        ONCE_PER_SESSION,
        ONCE
    }

    EngagementEvaluator(final Clock clock) {
        this.clock = clock;
    }

    /**
     * Deletes every trigger key an engagement may own in one event-type bucket: always the bare
     * id, plus id$_0 through id$_(n-1), where n is the rule-set count read from the stored record
     * engagementData. For example, a record with three rule sets removes id, id$_0, id$_1 and
     * id$_2. With a null record or no rules only the bare id goes, so callers must run this while
     * the record still exists.
     */
    private void removeEngagementKeys(final JSONObject engagementData,
                                      final JSONObject eventType,
                                      final String engagementId) throws JSONException {
        if (eventType != null) {
            eventType.remove(engagementId);

            if (null != engagementData) {
                final JSONObject engagement = engagementData.optJSONObject("engagement");
                if (null != engagement) {
                    final JSONObject engagementPayload = engagement.optJSONObject("engagementPayload");
                    if (null != engagementPayload) {
                        JSONObject rules = null;
                        // Rules may arrive as JSON text or as a parsed object. get throws
                        // JSONException when the key is absent, and that ends the caller's try
                        // block.
                        final Object rulesObj = engagementPayload.get("rules");
                        if (rulesObj instanceof String) {
                            rules = new JSONObject(engagementPayload.optString("rules"));
                        } else if (rulesObj instanceof JSONObject) {
                            rules = engagementPayload.optJSONObject("rules");
                        }
                        if (null != rules) {
                            final JSONArray ruleSets = rules.optJSONArray("ruleSets");
                            if (null != ruleSets && ruleSets.length() > 0) {
                                for (int i = 0; i < ruleSets.length(); i++) {
                                    final String eventTypeKey = engagementId + "$_" + i;
                                    eventType.remove(eventTypeKey);
                                }
                            }
                        }

                    }
                }
            }
        }
    }

    /**
     * Returns true when every condition matched, or when any matched condition is an "or" rule. A
     * rule counts only if its id has a non-null value in properties and evaluateCondition accepts
     * it. Example with three rules: and-match, and-fail, and-match gives a count of 2, so false.
     * An and-fail followed by an or-match sets the count to the full length, so true. An empty
     * array returns true, since 0 equals 0.
     */
    private boolean matchesConditions(JSONArray conditions, Map<String, ?> properties) throws JSONException {
        int currMatchingRules = 0;
        int rulesLength = conditions.length();

        // The second bound ends the loop as soon as an or-match has pushed the count to the full
        // length.
        for (int i = 0; i < rulesLength && currMatchingRules < rulesLength; i++) {
            JSONObject rule = conditions.optJSONObject(i);

            Object prop = properties.get(rule.optString("id"));
            if ((null != prop) && evaluateCondition(rule, prop)) {
                // An "or" rule that matches satisfies the whole set
                currMatchingRules = (rule.optString("condition").equals("or")) ? rulesLength : currMatchingRules + 1;
            }
        }

        return currMatchingRules == rulesLength;
    }

    /**
     * Returns the id of the best engagement triggered by event, or null when none qualifies or a
     * JSONException occurs. manualTrigger lifts the throttling rule for every entry. sessionId is
     * matched against history for ONCE_PER_SESSION engagements. Expired trigger entries found
     * during the scan are deleted from the caller's triggers bucket as a side effect.
     */
    String selectEngagementId(final Logger logger,
                              final Event event,
                              final JSONObject engagementMetaData,
                              final String sessionId,
                              final boolean manualTrigger) {
        try {
            final JSONObject engagementEvents = engagementMetaData.optJSONObject("triggers");
            final JSONObject engagementHistory = engagementMetaData.optJSONObject("history");
            // Missing maps are replaced with empty ones so the lookups below need no null checks;
            // these replacements are not stored back.
            final JSONObject engagements = (engagementMetaData.optJSONObject("metaData") == null) ? new JSONObject() : engagementMetaData.optJSONObject("metaData");
            final JSONObject history = (engagementHistory == null) ? new JSONObject() : engagementHistory;
            final JSONObject events = (engagementEvents == null) ? new JSONObject() : engagementEvents;

            // Triggers are bucketed by event type name, as written by updateEngagements, so only
            // entries registered for this type are considered.
            final JSONObject eventType  = events.optJSONObject(event.type().name());

            Candidate result = null;
            if (null != eventType) {
                // Trigger keys whose TTL has passed, removed once the scan is over.
                final ArrayList<String> expired = new ArrayList<>();
                Map<String, Object> propertyMap = new HashMap<>();
                String currVersion = null;
                int currBuild = -1;
                boolean fromBackground = false;

                String latestVersion = null;
                int latestBuild = -1;

                // Collects the values that trigger conditions are matched against: version, build,
                // fromBackground, and screenName and screenClass when screen data is present.
                final ValueMap eventIntrinsicProperties = event.intrinsicProperties();
                if (null != eventIntrinsicProperties) {
                    currVersion = eventIntrinsicProperties.getString("version");
                    // The build defaults to 0 here, so the -1 sentinel survives only when
                    // intrinsic properties are absent or hold -1 themselves.
                    currBuild = eventIntrinsicProperties.getInt("build", 0);
                    fromBackground = eventIntrinsicProperties.getBoolean("fromBackground", false);
                    final ValueMap screenEventData = eventIntrinsicProperties.getValueMap("screenEventData");
                    if (null != screenEventData) {
                        propertyMap.put("screenName", screenEventData.getString("screenName"));
                        propertyMap.put("screenClass", screenEventData.getString("screenClass"));
                    }
                }

                // Falls back to the event's appInfo for whichever of version and build is still
                // unset; a build missing there too stays -1.
                if ((currVersion == null) || (-1 == currBuild)) {
                    final ValueMap eventAppInfo = event.getValueMap("appInfo");
                    if (null != eventAppInfo) {
                        latestBuild = eventAppInfo.getInt("build", latestBuild);
                        latestVersion = eventAppInfo.getString("version");
                    }
                    if (currVersion == null) {
                        currVersion = latestVersion;
                    }
                    if (-1 == currBuild) {
                        currBuild = latestBuild;
                    }
                }

                // These keys go in even when null, and matchesConditions then skips any rule on a
                // null value rather than failing the lookup.
                propertyMap.put("version", currVersion);
                propertyMap.put("build", currBuild);
                propertyMap.put("fromBackground", fromBackground);

                final Iterator<String> eventTypeItr = eventType.keys();
                Candidate curr;
                // One timestamp for the whole scan, so every TTL check compares against the same
                // instant.
                final long currTime = clock.currentTimeMillis();

                while (eventTypeItr.hasNext()) {
                    boolean discard = false;
                    final String keyName = eventTypeItr.next();
                    // Additional rule sets of an engagement are stored under "<engagementId>$_<index>"
                    final String engagementId = keyName.contains("$_") ? keyName.substring(0, keyName.indexOf("$_")) : keyName;
                    final JSONObject curEngagement = engagements.optJSONObject(engagementId);
                    if (null != curEngagement) {
                        final JSONObject curEngagementPayload = curEngagement.optJSONObject("engagement").optJSONObject("engagementPayload");
                        final JSONObject qualificationScope = curEngagementPayload.optJSONObject("qualificationScope");

                        // The payload's qualificationScope.type must spell one of the enum names
                        // exactly.
                        final QualificationScope scopeValue = QualificationScope.valueOf(qualificationScope.optString("type"));

                        final JSONObject curHistory = history.optJSONObject(engagementId);
                        switch (scopeValue) {
                            case ONCE:
                                discard = curHistory != null;
                                break;
                            case ONCE_PER_SESSION:
                                // A session-scoped engagement stays eligible in a new session even
                                // when history lists earlier sessions.
                                discard = curHistory != null && curHistory.has(sessionId);
                                break;
                        }
                        if (!discard) {
                            // Without a manual trigger, only engagements flagged ignoreThrottling
                            // stay eligible; all others are discarded here.
                            discard = (!(manualTrigger || curEngagement.optBoolean("ignoreThrottling", false)));

                            long arrivalTime = curEngagement.optLong("arrivalTime", 0), ttl = curEngagement.optLong("ttl", 0);
                            // ttl is in seconds and arrivalTime in milliseconds. For example,
                            // arrival 1,000,000 with ttl 60 expires once now passes 1,060,000. A
                            // zero or missing value on either side means no expiry.
                            if (arrivalTime > 0 && ttl > 0 && ((arrivalTime + (ttl * 1000)) < currTime)) {
                                // Only the trigger key is collected; the metaData record stays.
                                expired.add(keyName);
                                discard = true;
                            }
                        }

                        if (!discard) {
                            final JSONObject engagement = eventType.optJSONObject(keyName);
                            JSONArray conditions = engagement.optJSONArray("conditions");

                            // The generic conditions run first. For custom events, a match must
                            // also pass the event-name and property checks below.
                            boolean matchConditions = matchesConditions(conditions, propertyMap);
                            if (event.type() == Event.Type.CUSTOM && matchConditions) {
                                // Custom events must carry customEventData; its name is compared
                                // with the internal event name that updateEngagements stored in
                                // propertiesContainer.
                                ValueMap customEventMap = event.intrinsicProperties().getValueMap("customEventData");
                                if (null == customEventMap) {
                                    matchConditions = false;
                                } else {
                                    String name = customEventMap.getString("name");
                                    ValueMap props = customEventMap.getValueMap("properties");
                                    JSONObject propertiesContainer = engagement.optJSONObject("propertiesContainer");
                                    // Only the first key of propertiesContainer is read. An empty
                                    // container means the trigger names no custom event and cannot
                                    // match.
                                    if (propertiesContainer.keys().hasNext()) {
                                        String internalEventName = propertiesContainer.keys().next();
                                        if (internalEventName.equals(name)) {
                                            JSONArray _conditions = propertiesContainer.optJSONArray(internalEventName);
                                            // If there are no property rules for the named event,
                                            // the name alone is enough. If there are, the event
                                            // must supply properties to test them against.
                                            if (_conditions != null && _conditions.length() > 0) {
                                                if (props != null) {
                                                    matchConditions = matchesConditions(_conditions, props);
                                                } else {
                                                    matchConditions = false;
                                                }
                                            } else {
                                                matchConditions = true;
                                            }
                                        } else {
                                            matchConditions = false;
                                        }
                                    } else {
                                        matchConditions = false;
                                    }
                                }
                            }

                            if (matchConditions) {
                                // Without engagementPriority the entry is unprioritized. With it,
                                // a missing rank or priorityGroup also falls back to
                                // Integer.MAX_VALUE, which Candidate treats as no priority.
                                JSONObject obj = curEngagementPayload.optJSONObject("engagementPriority");
                                if (null == obj) {
                                    curr = new Candidate(engagementId);
                                } else {
                                    int priority = Integer.MAX_VALUE;
                                    int rank = obj.optInt("rank", priority);
                                    JSONObject priorityGroup = obj.optJSONObject("priorityGroup");
                                    if (null != priorityGroup) {
                                        priority = priorityGroup.optInt("priority", priority);
                                    }
                                    curr = new Candidate(engagementId, priority, rank);
                                }

                                // The first match is taken as is. Later ones replace it only when
                                // isPreferredOver says so, which for two unprioritized entries is
                                // a coin flip.
                                if (result == null || curr.isPreferredOver(result) ) {
                                    result = curr;
                                }
                            }
                        }
                    }
                }
                // Removal waits until the scan ends so the keys iterator over eventType is not
                // changed while in use.
                if (!expired.isEmpty()) {
                    for (String eventKey : expired) {
                        eventType.remove(eventKey);
                    }
                }

            }

            if (null != result) {
                return result.engagementId;
            }else{
                return null;
            }

        } catch (JSONException e) {

        }

        // Reached only after a JSONException; the exception is dropped and no engagement is
        // selected.
        return null;
    }

    /**
     * Adds the payloads in add, then deletes the ids in remove, writing into the metaData and
     * triggers maps of engagementMetaData. Each accepted payload becomes one metaData record plus
     * one trigger entry per usable rule set, filed under the event type that set targets. A
     * JSONException ends processing where it occurs and leaves earlier changes in place. A null
     * engagementMetaData does nothing.
     */
    void updateEngagements(Logger logger, JSONArray add, JSONObject engagementMetaData, JSONArray remove) {
        if (null != engagementMetaData) {
            try {
                JSONObject engagements = engagementMetaData.optJSONObject("metaData");
                JSONObject events = engagementMetaData.optJSONObject("triggers");

                // Creates and attaches the maps when absent, so later writes land in the caller's
                // object.
                if (null == engagements) {
                    engagements = new JSONObject();
                    engagementMetaData.putOpt("metaData", engagements);
                }

                if (null == events) {
                    events = new JSONObject();
                    engagementMetaData.putOpt("triggers", events);
                }

                final long currTime = clock.currentTimeMillis();
                if (null != add) {
                    for (int i = 0; i < add.length(); i++) {
                        JSONObject engagement = add.optJSONObject(i);
                        long arrivalTime = currTime;
                        // When a remove array is passed, each added item replaces any prior
                        // version. existEngagement is read before its record is dropped because
                        // removeEngagementKeys needs it to count the old rule sets.
                        if (null != remove) {
                            final String engagementId = engagement.optString("engagementId");
                            final JSONObject existEngagement = engagements.optJSONObject(engagementId);

                            final Iterator<String> eventTypes = events.keys();
                            while (eventTypes.hasNext()) {
                                final JSONObject eventTypeObj = events.optJSONObject(eventTypes.next());
                                removeEngagementKeys(existEngagement, eventTypeObj, engagementId);
                            }
                            engagements.remove(engagementId);

                            if (null != existEngagement) {
                                // Keeps the original arrival time, so a replaced engagement's TTL
                                // still counts from its first arrival. The incoming item then
                                // becomes the engagementPayload inside the old stored wrapper.
                                arrivalTime = existEngagement.optLong("arrivalTime", currTime);
                                final JSONObject payload = existEngagement.optJSONObject("engagement");
                                payload.put("engagementPayload", engagement);
                                engagement = payload;
                            }
                        }

                        // From here, engagement is the wrapper whose engagementPayload holds the
                        // rules and settings.
                        final JSONObject engagementPayload = engagement.optJSONObject("engagementPayload");
                        if (null != engagementPayload) {
                            final String externalId = engagementPayload.optString("engagementId");
                            final String ruleEngineVersion = engagementPayload.optString("ruleEngineVersion", "");
                            // Only rule engine version 0.1 is accepted; other payloads are logged
                            // and skipped.
                            if (ruleEngineVersion.equals("0.1")) {
                                // Builds the stored record: the wrapper itself, plus the flags and
                                // times that selectEngagementId reads directly.
                                JSONObject newEngagement = new JSONObject();
                                newEngagement.put("engagement", engagement);
                                newEngagement.put("ruleEngineVersion", ruleEngineVersion);
                                newEngagement.put("ignoreThrottling", engagementPayload.optBoolean("ignoreThrottling"));
                                // ttl is read from the wrapper, not from engagementPayload, while
                                // ignoreThrottling comes from the payload.
                                newEngagement.put("ttl", engagement.optLong("ttl", 0));
                                newEngagement.put("arrivalTime", arrivalTime);

                                final JSONObject rules;
                                final Object rulesObj = engagementPayload.get("rules");
                                if (rulesObj instanceof String) {
                                    // Same string-or-object handling as in removeEngagementKeys.
                                    // Anything else means no rule sets are registered, though the
                                    // record is still stored.
                                    rules = new JSONObject(engagementPayload.optString("rules"));
                                } else if (rulesObj instanceof JSONObject) {
                                    rules = engagementPayload.optJSONObject("rules");
                                } else {
                                    rules = null;
                                }

                                if (null != rules) {
                                    final JSONArray ruleSets = rules.optJSONArray("ruleSets");
                                    // Each rule set becomes one trigger entry. Its id picks a
                                    // default event type, which a type rule inside the set may
                                    // override.
                                    for (int j = 0; j < ruleSets.length(); j++) {
                                        final JSONObject curRuleSet = ruleSets.optJSONObject(j);
                                        Event.Type curEventType = null;
                                        switch (curRuleSet.optString("id")) {
                                            case "customEvents":
                                                curEventType = Event.Type.CUSTOM;
                                                break;
                                            case "screenEvents":
                                                curEventType = Event.Type.SCREEN;
                                                break;
                                            case "clickEvents":
                                                curEventType = Event.Type.TAP;
                                                break;
                                        }
                                        // An unknown set id leaves the type null, and the set is
                                        // registered only if a rule below names a type.
                                        String eventType = curEventType != null ? curEventType.name() : null;

                                        final JSONObject filteredRuleObj = new JSONObject();
                                        final JSONArray filteredRequired = new JSONArray();
                                        final JSONObject customEventsObj = new JSONObject();
                                        final JSONArray conditions = new JSONArray();
                                        boolean isFromBackgroundSet = false;

                                        final JSONArray rulesArr = curRuleSet.optJSONArray("rules");
                                        boolean supportedPlatform = true;
                                        // Sorts each rule: screen, version and fromBackground
                                        // rules become conditions for matchesConditions; type
                                        // rules set the bucket; platform rules gate the whole set;
                                        // the rest are custom-event property rules.
                                        for (int k = 0; k < rulesArr.length(); k++) {
                                            if (!supportedPlatform)
                                                break;

                                            final JSONObject rule = rulesArr.optJSONObject(k);
                                            switch (rule.optString("id")) {
                                                case "screenName":
                                                case "screenClass":
                                                case "version":
                                                    conditions.put(rule);
                                                    break;
                                                case "fromBackground":
                                                    conditions.put(rule);
                                                    isFromBackgroundSet = true;
                                                    break;
                                                case "type":
                                                case "eventType":
                                                case "applicationEventsTypes":
                                                    eventType = rule.optString("value");
                                                    break;
                                                case "platform":
                                                case "mobilePlatform":
                                                    // The set is kept only if the platform rule accepts
                                                    // ANDROID. A rejecting rule stops the loop, and the
                                                    // set is never registered.
                                                    supportedPlatform = evaluateCondition(rule, "ANDROID");
                                                    break;
                                                default:
                                                    // The internal event name becomes the key of
                                                    // propertiesContainer. The filteredRequired array is
                                                    // stored by reference, so property rules met later
                                                    // in the loop still land under that name.
                                                    if (rule.optString("id").equals("aptrinsicInternalEventName"))
                                                        customEventsObj.put(rule.optString("value"), filteredRequired);
                                                    else
                                                        filteredRequired.put(rule);
                                                    break;
                                            }
                                        }

                                        // App-open triggers match only foreground launches unless
                                        // the set states fromBackground itself. The added rule's
                                        // value "false" reads as boolean false in
                                        // evaluateCondition.
                                        if (eventType != null && eventType.equals(Event.Type.APP_OPENED.name()) && !isFromBackgroundSet) {
                                            final JSONObject rule = new JSONObject();
                                            rule.put("id", "fromBackground");
                                            rule.put("operator", "equals");
                                            rule.put("value", "false");
                                            rule.put("condition", "and");
                                            rule.put("ruleGroupIndex", 0);
                                            rule.put("type", "boolean");
                                            conditions.put(rule);
                                        }
                                        filteredRuleObj.put("propertiesContainer", customEventsObj);
                                        filteredRuleObj.put("conditions", conditions);

                                        // Sets for an unsupported platform, or with no resolvable
                                        // event type, write nothing.
                                        if (supportedPlatform && eventType != null) {
                                            JSONObject eventTypes = events.optJSONObject(eventType);
                                            if (null == eventTypes) {
                                                eventTypes = new JSONObject();
                                                events.put(eventType, eventTypes);
                                            }
                                            // The first set for an id in a bucket takes the bare
                                            // id; a later set in the same bucket takes id$_j. For
                                            // example, sets 0 and 2 both on SCREEN give keys "e1"
                                            // and "e1$_2", while a set 1 on CUSTOM is stored as
                                            // "e1" in the CUSTOM bucket.
                                            final JSONObject engagementIdExist = eventTypes.optJSONObject(externalId);
                                            if (null == engagementIdExist) {
                                                eventTypes.put(externalId, filteredRuleObj);
                                            } else {
                                                String supplier = externalId + "$_" + j;
                                                eventTypes.put(supplier, filteredRuleObj);
                                            }
                                        }

                                    }
                                }
                                // The record is keyed by the payload's engagementId, the same key
                                // used for the trigger entries above.
                                engagements.put(externalId, newEngagement);
                            } else {
                                logger.verbose("Not supported evaluation engine version");
                            }
                        } else {
                            logger.verbose("Cannot update engagement");
                        }
                    }
                }
                // Trigger keys are stripped from every bucket while the record still exists, since
                // removeEngagementKeys reads it for the rule-set count. Only then is the record
                // deleted.
                if (null != remove && remove.length() > 0) {
                    for (int k = 0; k < remove.length(); k++) {
                        final String engagementId = remove.optString(k);
                        final Iterator<String> eventTypes = events.keys();
                        while (eventTypes.hasNext()) {
                            final JSONObject eventTypeObj = events.optJSONObject(eventTypes.next());
                            final JSONObject existingEngagement = engagements.optJSONObject(engagementId);
                            removeEngagementKeys(existingEngagement, eventTypeObj, engagementId);
                        }
                        engagements.remove(engagementId);
                    }
                }
            } catch (JSONException e) {

            }

        }

    }

    /**
     * Tests one rule against a property value, according to the rule's type and operator. Any
     * exception, including a value of the wrong Java type, yields false, as does any unknown type
     * or operator. The string and datetime branches read the rule's value as a list; the number
     * branch reads a single int.
     */
    boolean evaluateCondition(JSONObject rule, Object value) {
        String type = rule.optString("type");
        String op = rule.optString("operator");

        boolean conditionFulfilled = false;

        switch (type) {
            case "string":
            case "positiveMultiValueSelector":
                try {
                    // String rules hold a list of candidate strings in value. A value that is not
                    // a JSON array routes to the isEmpty and isNotEmpty tests instead.
                    JSONArray jArr = rule.optJSONArray("value");
                    // A non-string value throws ClassCastException here, and the rule fails.
                    String curPair = (String) value;
                    // For an empty list, get(0) throws JSONException, which the catch turns into
                    // false; the instanceof test itself holds for any element.
                    if (null != jArr && jArr.get(0) instanceof Object) {
                        switch (op) {
                            // Positive operators succeed if any listed string fits; their
                            // not-forms fail if any does. For example, with value ["Home","Set"],
                            // startsWith on "Settings" is true and notStartsWith is false.
                            case "is":
                            case "in":
                                conditionFulfilled = false;
                                for (int __i = 0; __i < jArr.length(); __i++) {
                                    if (jArr.optString(__i).equals(curPair)) {
                                        conditionFulfilled = true;
                                        break;
                                    }
                                }
                                break;
                            case "isNot":
                                conditionFulfilled = true;
                                for (int __i = 0; __i < jArr.length(); __i++) {
                                    if (jArr.optString(__i).equals(curPair)) {
                                        conditionFulfilled = false;
                                        break;
                                    }
                                }
                                break;
                            case "startsWith":
                                conditionFulfilled = false;
                                for (int __i = 0; __i < jArr.length(); __i++) {
                                    if (curPair.startsWith(jArr.optString(__i))) {
                                        conditionFulfilled = true;
                                        break;
                                    }
                                }
                                break;
                            case "notStartsWith":
                                conditionFulfilled = true;
                                for (int __i = 0; __i < jArr.length(); __i++) {
                                    if (curPair.startsWith(jArr.optString(__i))) {
                                        conditionFulfilled = false;
                                        break;
                                    }
                                }
                                break;
                            case "endsWith":
                                conditionFulfilled = false;
                                for (int __i = 0; __i < jArr.length(); __i++) {
                                    if (curPair.endsWith(jArr.optString(__i))) {
                                        conditionFulfilled = true;
                                        break;
                                    }
                                }
                                break;
                            case "notEndsWith":
                                conditionFulfilled = true;
                                for (int __i = 0; __i < jArr.length(); __i++) {
                                    if (curPair.endsWith(jArr.optString(__i))) {
                                        conditionFulfilled = false;
                                        break;
                                    }
                                }
                                break;
                            case "contains":
                                conditionFulfilled = false;
                                for (int __i = 0; __i < jArr.length(); __i++) {
                                    if (curPair.contains(jArr.optString(__i))) {
                                        conditionFulfilled = true;
                                        break;
                                    }
                                }
                                break;
                            case "notContains":
                                conditionFulfilled = true;
                                for (int __i = 0; __i < jArr.length(); __i++) {
                                    if (curPair.contains(jArr.optString(__i))) {
                                        conditionFulfilled = false;
                                        break;
                                    }
                                }
                                break;
                        }
                    } else {
                        // With no list, only the emptiness tests apply, and they return at once; a
                        // null value passes isEmpty.
                        switch (op) {
                            case "isEmpty":
                                return (curPair == null || curPair.length() == 0);
                            case "isNotEmpty":
                                return (curPair != null && curPair.length() > 0);

                        }
                    }
                } catch (Exception e) {
                    conditionFulfilled = false;
                }
                break;
            case "boolean":
                try {
                    // Unboxing a non-Boolean value throws and counts as a failed match. The rule's
                    // value may be a JSON boolean or the text true or false.
                    conditionFulfilled = rule.optBoolean("value") == (boolean) value;
                } catch (Exception e) {
                    conditionFulfilled = false;
                }
                break;
            case "datetime":
                try {
                    JSONArray dateValue = rule.optJSONArray("value");
                    long curPair = 0;
                    // Timestamps come as a date string parsed by Utils.parseDate or as a Long of
                    // milliseconds. Any other type leaves 0, which the check below rejects.
                    if (value instanceof String) {
                        curPair = Utils.parseDate((String) value).getTime();
                    } else if (value instanceof Long) {
                        curPair = (long) value;
                    }

                    if (curPair > 0 && (dateValue.get(0) instanceof Object)) {
                        long start, end, value_;
                        switch (op) {
                            // on needs an exact millisecond match. before, after and between
                            // compare against absolute times in the list, and between excludes
                            // both ends.
                            case "on":
                                conditionFulfilled = dateValue.optLong(0) == curPair;
                                break;
                            case "before":
                                conditionFulfilled = curPair < dateValue.optLong(0);
                                break;
                            case "after":
                                conditionFulfilled = curPair > dateValue.optLong(0);
                                break;
                            case "between":
                                start = dateValue.optLong(0);
                                end = dateValue.optLong(1);
                                conditionFulfilled = (start < curPair && curPair < end);
                                break;
                            // moreThan and lessThan take a count of days. For 7 the offset is 7 ×
                            // 86,400,000 = 604,800,000 ms, so moreThan holds for times older than
                            // seven days ago and lessThan for newer ones.
                            case "moreThan":
                                value_ = dateValue.optInt(0) * 1000L * 60 * 60 * 24;
                                conditionFulfilled = curPair < (clock.currentTimeMillis() - (value_));
                                break;
                            case "lessThan":
                                value_ = dateValue.optInt(0) * 1000L * 60 * 60 * 24;
                                conditionFulfilled = curPair > (clock.currentTimeMillis() - (value_));
                                break;
                            // exactly n days selects the open one-day window from n+1 to n days
                            // ago; for n = 2, that is between three and two days before now.
                            case "exactly":
                                start = clock.currentTimeMillis() - (dateValue.optInt(0) + 1) * 1000L * 60 * 60 * 24;
                                end = clock.currentTimeMillis() - dateValue.optInt(0) * 1000L * 60 * 60 * 24;
                                conditionFulfilled = (start < curPair && curPair < end);
                                break;
                        }
                    }
                } catch (Exception e) {
                    conditionFulfilled = false;
                }
                break;
            case "number":
                try {
                    // Holds the rule's single number; a missing value reads as 0.
                    int dateValue = rule.optInt("value");
                    // The cast works only for an Integer, such as the build put in by
                    // selectEngagementId. Other boxed numbers throw, and the rule fails.
                    int curPair = (int) value;
                    switch (op) {
                        case "equals":
                            conditionFulfilled = dateValue == curPair;
                            break;
                        case "notEquals":
                            conditionFulfilled = dateValue != curPair;
                            break;
                        case "greaterThan":
                            conditionFulfilled = curPair > dateValue;
                            break;
                        case "smallerThan":
                            conditionFulfilled = curPair < dateValue;
                            break;
                    }
                } catch (Exception e) {
                    conditionFulfilled = false;
                }
                break;
            case "noOperator":
            default:
                break;
        }

        return conditionFulfilled;
    }

    /**
     * One matching engagement with its ranking keys; Integer.MAX_VALUE in priority means it has no
     * priority group.
     */
    static class Candidate {

        final String engagementId;
        final int priority;
        final int rank;
        /**
         * Shared by all candidates for the tie-break coin flip.
         */
        static final Random random = new Random();

        /**
         * For engagements without engagementPriority; both keys get the unprioritized value.
         */
        Candidate(final String engagementId) {
            this.engagementId = engagementId;
            this.priority = Integer.MAX_VALUE;
            this.rank = Integer.MAX_VALUE;
        }

        Candidate(final String engagementId, final int priority, final int rank) {
            this.engagementId = engagementId;
            this.priority = priority;
            this.rank = rank;
        }

        /**
         * A prioritized entry beats an unprioritized one. Between two prioritized entries, the
         * lower priority number wins, equal priorities fall to the lower rank, and a full tie
         * keeps other. Example: (priority 1, rank 5) against (1, rank 2) loses, and (2, rank 0)
         * against (1, rank 9) loses. Between two unprioritized entries the result is random, and
         * rank is ignored.
         */
        boolean isPreferredOver(final Candidate other) {
            boolean isPreferred = false;
            if (Integer.MAX_VALUE == this.priority) {
                isPreferred = Integer.MAX_VALUE == other.priority;
                // Tie-breaker
                if (isPreferred) {
                    isPreferred = random.nextBoolean();
                }
            } else if (Integer.MAX_VALUE == other.priority) {
                isPreferred = true;
            } else {
                isPreferred = this.priority == other.priority
                        ? this.rank < other.rank
                        : this.priority < other.priority;
            }
            return isPreferred;
        }
    }
}
