/*
 * Tests EngagementEvaluator on JSON written in a lenient literal syntax with unquoted keys and
 * values. updateEngagements registers payloads into a store object, selectEngagementId picks the
 * engagement an event triggers for a session, and evaluateCondition checks one rule against a
 * value. The fake clock reads a field the tests reassign, so TTL and relative-date rules are
 * checked at fixed times.
 */
package com.brasario.px.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Which stored engagement an event triggers, and how single trigger conditions evaluate. */
@RunWith(RobolectricTestRunner.class)
public class EngagementEvaluatorTest {
    private static final long DAY = 24L * 60 * 60 * 1000;
    private final Logger logger = new Logger("test");
    /**
     * Start time in ms returned by the fake clock; tests assign new values to move time.
     */
    private long now = 1_000_000;
    private final EngagementEvaluator evaluator = new EngagementEvaluator(new Clock() {
        @Override
        public long currentTimeMillis() {
            return now;
        }
    });

    /**
     * Wraps fields and rule sets in the engagementPayload envelope that updateEngagements reads.
     * For example, add("a", "x:1", ON_INBOX) gives
     * {engagementPayload:{engagementId:a,ruleEngineVersion:'0.1',x:1,rules:{ruleSets:[...]}}}.
     */
    private static JSONObject add(String id, String fields, String ruleSets) throws Exception {
        return new JSONObject("{engagementPayload:{engagementId:" + id + ",ruleEngineVersion:'0.1'," + fields
                + ",rules:{ruleSets:" + ruleSets + "}}}");
    }

    /**
     * One screenEvents rule set that matches a SCREEN event whose screenName is Inbox.
     */
    private static final String ON_INBOX = "[{id:screenEvents,rules:[{id:screenName,type:string,operator:is,value:[Inbox]}]}]";

    /**
     * Builds an event whose intrinsic data maps key to the one-entry map {name: value}, the shape
     * the screen and custom rules read.
     */
    private static Event event(Event.Type type, String key, String name, Object value) {
        ValueMap data = new ValueMap();
        data.put(name, value);
        ValueMap intrinsic = new ValueMap();
        intrinsic.put(key, data);
        return new Event(type, intrinsic);
    }

    @Test
    public void preferredEngagementWinsUnlessScopeThrottlingOrTtlHoldsItBack() throws Exception {
        JSONObject store = new JSONObject();
        // The asserts below show b beating a, and c beating both when triggered by hand, so a
        // lower priority number is preferred. Without a manual trigger, c, the only one that does
        // not ignore throttling, is held back. a's ttl of 60 sits on the wrapper beside
        // engagementPayload.
        evaluator.updateEngagements(logger, new JSONArray()
                .put(add("a", "ignoreThrottling:true,qualificationScope:{type:ONCE},engagementPriority:{priorityGroup:{priority:2}}", ON_INBOX).put("ttl", 60))
                .put(add("b", "ignoreThrottling:true,qualificationScope:{type:ONCE},engagementPriority:{rank:5,priorityGroup:{priority:1}}", ON_INBOX))
                .put(add("c", "qualificationScope:{type:ONCE_PER_SESSION},engagementPriority:{priorityGroup:{priority:0}}", ON_INBOX)),
                store, null);
        Event inbox = event(Event.Type.SCREEN, "screenEventData", "screenName", "Inbox");

        assertEquals("b", evaluator.selectEngagementId(logger, inbox, store, "s1", false));
        assertNull(evaluator.selectEngagementId(logger, event(Event.Type.SCREEN, "screenEventData", "screenName", "Outbox"), store, "s1", false));
        // c is throttled unless triggered by hand
        assertEquals("c", evaluator.selectEngagementId(logger, inbox, store, "s1", true));
        // History marks b as shown (scope ONCE) and c as shown in session s1 (ONCE_PER_SESSION).
        // So in s1 only a is left, while session s2 still gets c.
        store.put("history", new JSONObject("{b:{},c:{s1:1}}"));
        assertEquals("a", evaluator.selectEngagementId(logger, inbox, store, "s1", true));
        assertEquals("c", evaluator.selectEngagementId(logger, inbox, store, "s2", true));

        // The clock is now 60001 ms after the start. From here a, whose ttl is 60, is neither
        // selected nor kept among the SCREEN triggers.
        now = 1_060_001;
        assertNull(evaluator.selectEngagementId(logger, inbox, store, "s1", false));
        assertFalse(store.getJSONObject("triggers").getJSONObject("SCREEN").has("a"));
    }

    @Test
    public void ruleSetsRegisterForAndroidOnlyAndAppOpenedNeedsForeground() throws Exception {
        JSONObject store = new JSONObject();
        // Three rule sets: app open, a screen rule for the IOS platform, and a custom event named
        // Sent with property n above 2.
        evaluator.updateEngagements(logger, new JSONArray().put(add("x", "ignoreThrottling:true,qualificationScope:{type:ONCE}",
                "[{id:appEvents,rules:[{id:eventType,value:APP_OPENED}]},"
                        + "{id:screenEvents,rules:[{id:platform,type:string,operator:is,value:[IOS]}]},"
                        + "{id:customEvents,rules:[{id:aptrinsicInternalEventName,value:Sent},{id:n,type:number,operator:greaterThan,value:2}]}]")),
                store, null);

        // The IOS-only screen rule set registers nothing, so no SCREEN trigger exists at all.
        assertFalse(store.getJSONObject("triggers").has("SCREEN"));
        ValueMap fromBackground = new ValueMap();
        fromBackground.put("fromBackground", true);
        // An APP_OPENED event flagged fromBackground does not match; the same event type without
        // the flag does.
        assertNull(evaluator.selectEngagementId(logger, new Event(Event.Type.APP_OPENED, fromBackground), store, "s", false));
        assertEquals("x", evaluator.selectEngagementId(logger, new Event(Event.Type.APP_OPENED, new ValueMap()), store, "s", false));

        ValueMap props = new ValueMap();
        props.put("n", 3);
        ValueMap sent = new ValueMap();
        sent.put("name", "Sent");
        sent.put("properties", props);
        ValueMap intrinsic = new ValueMap();
        intrinsic.put("customEventData", sent);
        assertEquals("x", evaluator.selectEngagementId(logger, new Event(Event.Type.CUSTOM, intrinsic), store, "s", false));
        // n equal to 2 fails greaterThan 2, and a different event name fails even with n back at
        // 3.
        props.put("n", 2);
        assertNull(evaluator.selectEngagementId(logger, new Event(Event.Type.CUSTOM, intrinsic), store, "s", false));
        sent.put("name", "Other");
        props.put("n", 3);
        assertNull(evaluator.selectEngagementId(logger, new Event(Event.Type.CUSTOM, intrinsic), store, "s", false));
    }

    @Test
    public void aReplacedEngagementLosesItsOldRuleSetsAndARemovedOneNoLongerShows() throws Exception {
        JSONObject store = new JSONObject();
        String onOutbox = "{id:screenEvents,rules:[{id:screenName,type:string,operator:is,value:[Outbox]}]}";
        // r starts with two rule sets, Inbox and Outbox, joined into one array by dropping
        // ON_INBOX's closing bracket.
        evaluator.updateEngagements(logger, new JSONArray().put(add("r", "ignoreThrottling:true,qualificationScope:{type:ONCE}",
                ON_INBOX.substring(0, ON_INBOX.length() - 1) + "," + onOutbox + "]")), store, null);
        Event inbox = event(Event.Type.SCREEN, "screenEventData", "screenName", "Inbox");
        Event outbox = event(Event.Type.SCREEN, "screenEventData", "screenName", "Outbox");
        assertEquals("r", evaluator.selectEngagementId(logger, outbox, store, "s", false));

        // the new version of r, which replaces the stored one as a bare payload, only has the Inbox rule set
        evaluator.updateEngagements(logger, new JSONArray().put(add("r", "ignoreThrottling:true,qualificationScope:{type:ONCE}",
                ON_INBOX).getJSONObject("engagementPayload")), store, new JSONArray());
        assertNull(evaluator.selectEngagementId(logger, outbox, store, "s", false));
        assertEquals("r", evaluator.selectEngagementId(logger, inbox, store, "s", false));

        // A null add list with r in the removal list unregisters r entirely.
        evaluator.updateEngagements(logger, null, store, new JSONArray().put("r"));
        assertNull(evaluator.selectEngagementId(logger, inbox, store, "s", false));
    }

    private boolean holds(String rule, Object value) throws Exception {
        return evaluator.evaluateCondition(new JSONObject(rule), value);
    }

    @Test
    public void conditionsByTypeAndOperator() throws Exception {
        assertTrue(holds("{type:string,operator:in,value:[a,b]}", "b"));
        assertFalse(holds("{type:string,operator:isNot,value:[a,b]}", "b"));
        assertTrue(holds("{type:string,operator:notStartsWith,value:[x]}", "abc"));
        assertTrue(holds("{type:string,operator:contains,value:[bc]}", "abc"));
        assertTrue(holds("{type:string,operator:isEmpty}", ""));
        assertFalse(holds("{type:string,operator:is,value:[]}", ""));
        // A string rule does not match the number 1 against '1', and a number equals 4 rule does
        // not hold for the double 4.0.
        assertFalse(holds("{type:string,operator:is,value:['1']}", 1));
        assertTrue(holds("{type:number,operator:smallerThan,value:5}", 4));
        assertFalse(holds("{type:number,operator:equals,value:4}", 4.0));
        assertTrue(holds("{type:boolean,value:'false'}", false));
        // A datetime value may be an ISO string: 00:00:01.000Z is 1000 ms, inside [0,2000]. By
        // contrast, 1000 as a long is not taken as inside [0,1000].
        assertTrue(holds("{type:datetime,operator:between,value:[0,2000]}", "1970-01-01T00:00:01.000Z"));
        assertFalse(holds("{type:datetime,operator:between,value:[0,1000]}", 1000L));
        now = 10 * DAY;
        // With now at 10 days, 6 days is 4 days back, more than 3. And 7 days plus 1 ms is just
        // under 3 days back, which counts as exactly 2.
        assertTrue(holds("{type:datetime,operator:moreThan,value:[3]}", 6 * DAY));
        assertTrue(holds("{type:datetime,operator:exactly,value:[2]}", 7 * DAY + 1));
        // A rule with an unknown type and no operator does not hold.
        assertFalse(holds("{type:noOperator}", "a"));
    }
}
