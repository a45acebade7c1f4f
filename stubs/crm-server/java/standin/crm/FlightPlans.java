/*
 * Stand-in for the CRM server (https://<authority>/services/...), which can't be had.
 * Not the vendor's code: a small replacement written from what the app's client sends and reads.
 *
 * FlightPlans: services/flightplans/{flight_plans,flights,steps,transition,outcomes,analytics,
 * action_items_filter,action_items} and services/log_call|log_todo. A flight plan is a sequence of
 * steps (email, call, to-do) a person is sent through; a flight is one person's run through a plan.
 * Flights move on when their step is logged or sent and end with an outcome.
 */
package standin.crm;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Serves the flight-plan requests by dispatching on the second path segment and the HTTP method.
 * Each request reads and changes the JSON objects of the server's current Store in place, so a
 * change lasts until reset replaces that store. Plans that carry an orgId are visible only to that
 * org, and flight changes pass through ownFlight, which admits only the flight's owner. A flight's
 * current step is the one whose stepNumber equals its currentStepNumber; transition and
 * logActivity call advance, which moves to the next higher step number or, after the last step,
 * finishes the flight with the plan's default outcome if it has one.
 */
final class FlightPlans {

    private final CrmServer server;

    FlightPlans(CrmServer server) {
        this.server = server;
    }

    private Store store() {
        return server.store;
    }

    private static String userId(Http.Req r) {
        return Json.str(r.user, "id");
    }

    JsonElement handle(Http.Req r, List<String> s) {
        String what = s.size() > 1 ? s.get(1) : "";
        switch (what) {
            case "flight_plans":
                onlyGet(r);
                return r.q("flightPlanId") != null ? Json.obj("flightPlan", planOut(r, plan(r, r.qInt("flightPlanId", -1))))
                        : listPlans(r);
            case "flights":
                if ("PATCH".equals(r.method)) {
                    return patchFlight(r);
                }
                if ("POST".equals(r.method)) {
                    return postFlights(r);
                }
                onlyGet(r);
                return getFlights(r);
            case "steps":
                onlyGet(r);
                return steps(r);
            case "transition":
                if (!"POST".equals(r.method)) {
                    throw new Http.ApiError(405, "METHOD_NOT_ALLOWED", "use POST");
                }
                return transitionRequest(r);
            case "outcomes":
                onlyGet(r);
                return outcomes(r);
            case "analytics":
                onlyGet(r);
                return analytics(r);
            case "action_items_filter":
                return "POST".equals(r.method) ? saveFilter(r) : Json.obj("nodes", filterNodes(r));
            case "action_items":
                onlyGet(r);
                return actionItems(r);
            default:
                throw new Http.ApiError(404, "NOT_FOUND", "no service flightplans/" + what);
        }
    }

    private static void onlyGet(Http.Req r) {
        if (!"GET".equals(r.method)) {
            throw new Http.ApiError(405, "METHOD_NOT_ALLOWED", "use GET");
        }
    }

    // ---- plans ----

    private JsonObject plan(Http.Req r, int id) {
        JsonObject p = store().flightPlans.get(id);
        String org = Json.str(p, "orgId");
        if (p == null || org != null && !org.equals(Json.str(r.org, "id"))) {
            throw Http.ApiError.invalid("FLIGHT_PLAN_NOT_FOUND", "no flight plan " + id);
        }
        return p;
    }

    private List<JsonObject> visiblePlans(Http.Req r) {
        List<JsonObject> out = new ArrayList<>();
        for (JsonObject p : store().flightPlans.values()) {
            String org = Json.str(p, "orgId");
            if (org == null || org.equals(Json.str(r.org, "id"))) {
                out.add(p);
            }
        }
        return out;
    }

    private static List<JsonObject> steps(JsonObject plan) {
        List<JsonObject> steps = Json.objects(Json.arrAt(plan, "steps"));
        steps.sort(Comparator.comparingLong(x -> Json.num(x, "stepNumber", 0)));
        return steps;
    }

    private JsonObject outcomeOut(int id) {
        JsonObject o = store().outcomes.get(id);
        return o == null ? null : o.deepCopy();
    }

    private JsonObject planOut(Http.Req r, JsonObject p) {
        int id = (int) Json.num(p, "id", 0);
        int flights = 0, inFlight = 0, positive = 0, negative = 0;
        for (JsonObject f : store().flights.values()) {
            if (Json.num(f, "flightPlanId", -1) != id) {
                continue;
            }
            flights++;
            String status = Json.str(f, "status", "");
            if (status.equals("in_progress") || status.equals("not_started") || status.equals("paused")) {
                inFlight++;
            }
            JsonObject outcome = store().outcomes.get((int) Json.num(f, "outcomeId", -1));
            if (outcome != null) {
                if ("positive".equals(Json.str(outcome, "indication"))) {
                    positive++;
                } else {
                    negative++;
                }
            }
        }
        int emails = 0, calls = 0, tasks = 0;
        for (JsonObject st : steps(p)) {
            switch (Json.str(st, "type", "")) {
                case "email":
                case "bookmeeting":
                    emails++;
                    break;
                case "call":
                    calls++;
                    break;
                default:
                    tasks++;
                    break;
            }
        }
        return Json.obj("id", id, "name", Json.str(p, "name"), "description", Json.str(p, "description", ""),
                "status", Json.str(p, "status", "active"), "flights", flights, "inFlight", inFlight,
                "outcomes", Json.obj("positive", positive, "negative", negative),
                "defaultOutcome", outcomeOut((int) Json.num(p, "defaultOutcomeId", -1)),
                "activities", Json.obj("email", emails, "calls", calls, "tasks", tasks));
    }

    private JsonElement listPlans(Http.Req r) {
        List<JsonObject> plans = new ArrayList<>();
        String startsWith = r.q("startsWith");
        for (JsonObject p : visiblePlans(r)) {
            if (startsWith == null || Json.str(p, "name", "").toLowerCase(Locale.ROOT)
                    .startsWith(startsWith.toLowerCase(Locale.ROOT))) {
                plans.add(p);
            }
        }
        String sortBy = r.q("sortBy") == null ? "name" : r.q("sortBy");
        Comparator<JsonObject> order = "id".equals(sortBy) ? Comparator.comparingLong(p -> Json.num(p, "id", 0))
                : Comparator.comparing(p -> Json.str(p, sortBy, "").toLowerCase(Locale.ROOT));
        plans.sort(Boolean.parseBoolean(r.q("sortAsc")) ? order : order.reversed());
        int limit = r.qInt("limit", 0);
        int page = Math.max(1, r.qInt("page", 1));
        JsonArray out = new JsonArray();
        int from = limit > 0 ? (page - 1) * limit : 0;
        int to = limit > 0 ? Math.min(plans.size(), from + limit) : plans.size();
        for (int i = from; i < to; i++) {
            out.add(planOut(r, plans.get(i)));
        }
        return Json.obj("flightPlans", out, "total", plans.size());
    }

    // ---- flights ----

    private JsonObject flight(Http.Req r, int id) {
        JsonObject f = store().flights.get(id);
        if (f == null || plan(r, (int) Json.num(f, "flightPlanId", -1)) == null) {
            throw Http.ApiError.invalid("FLIGHT_NOT_FOUND", "no flight " + id);
        }
        return f;
    }

    private JsonObject currentStep(JsonObject flight) {
        JsonObject plan = store().flightPlans.get((int) Json.num(flight, "flightPlanId", -1));
        long n = Json.num(flight, "currentStepNumber", 1);
        for (JsonObject st : steps(plan)) {
            if (Json.num(st, "stepNumber", 0) == n) {
                return st;
            }
        }
        return null;
    }

    /** Due date of a step: the flight's start plus the waits of every step up to it. */
    private String dueDate(JsonObject flight, JsonObject step) {
        JsonObject plan = store().flightPlans.get((int) Json.num(flight, "flightPlanId", -1));
        LocalDate d = LocalDate.parse(Json.str(flight, "startDate", Store.today()).substring(0, 10));
        for (JsonObject st : steps(plan)) {
            d = d.plusDays(Json.num(st, "triggerAfterDays", 0));
            if (st == step) {
                break;
            }
        }
        return d.toString();
    }

    private static String nextTransition(String status) {
        switch (status) {
            case "in_progress":
                return "pause";
            case "paused":
                return "resume";
            case "not_started":
                return "start";
            case "error":
                return "retry";
            default:
                return null;
        }
    }

    private JsonObject stepOut(JsonObject step, JsonObject flight, JsonObject who, JsonObject what, Http.Req r) {
        JsonObject out = Json.obj("id", Json.num(step, "id", 0), "stepNumber", Json.num(step, "stepNumber", 0),
                "type", Json.str(step, "type"), "name", Json.str(step, "name"),
                "triggerAfterDays", Json.num(step, "triggerAfterDays", 0),
                "allowWeekendDelivery", Json.bool(step, "allowWeekendDelivery", false),
                "keepEmailsInThread", Json.bool(step, "keepEmailsInThread", true),
                "saveEmailsToDraft", Json.bool(step, "saveEmailsToDraft", true));
        if (flight != null) {
            out.addProperty("date", dueDate(flight, step));
        }
        JsonObject content = Json.objAt(step, "content");
        if (content != null) {
            JsonObject c = content.deepCopy();
            if (who != null || what != null) {
                for (String k : List.of("subject", "body")) {
                    if (c.has(k)) {
                        c.addProperty(k, fill(Json.str(c, k), who, what, r));
                    }
                }
            }
            out.add("content", c);
        }
        return out;
    }

    /** The same {!Object.Field} merge as email templates, for step content. */
    private String fill(String text, JsonObject who, JsonObject what, Http.Req r) {
        String out = text;
        for (JsonObject rec : new JsonObject[]{who, what}) {
            if (rec == null) {
                continue;
            }
            String obj = Json.str(rec, "type");
            String cap = Character.toUpperCase(obj.charAt(0)) + obj.substring(1);
            for (Map.Entry<String, JsonElement> e : Store.fields(rec).entrySet()) {
                if (e.getValue().isJsonPrimitive()) {
                    out = out.replace("{!" + cap + "." + e.getKey() + "}", e.getValue().getAsString());
                }
            }
        }
        return out.replace("{!User.Name}", Store.displayName(r.user)).replaceAll("\\{![A-Za-z]+\\.[A-Za-z_]+}", "");
    }

    JsonObject flightOut(JsonObject f, boolean includeSteps) {
        JsonObject plan = store().flightPlans.get((int) Json.num(f, "flightPlanId", -1));
        String orgId = Json.str(store().users.get(Json.str(f, "ownerId")), "orgId");
        JsonObject person = orgId == null ? null : store().record(Json.str(f, "personId"), orgId);
        String status = Json.str(f, "status", "in_progress");
        JsonObject step = "finished".equals(status) ? null : currentStep(f);
        String company = person == null ? null : Store.field(person, "Company");
        if (company == null && person != null) {
            company = store().nameOfId(Store.field(person, "AccountId"), orgId);
        }
        JsonObject out = Json.obj("flightId", Json.num(f, "flightId", 0), "flightPlanId", Json.num(f, "flightPlanId", 0),
                "flightPlanName", Json.str(plan, "name"), "personId", Json.str(f, "personId"),
                "whatId", Json.str(f, "whatId"), "name", person == null ? null : store().nameOf(person),
                "company", company, "email", person == null ? null : Store.field(person, "Email"),
                "status", status, "currentStepId", step == null ? 0 : Json.num(step, "id", 0),
                "stageType", step == null ? null : Json.str(step, "type"),
                "startDate", Json.str(f, "startDate"), "endDate", Json.str(f, "endDate"),
                "currentDraftId", Json.str(f, "currentDraftId"), "nextTransition", nextTransition(status));
        JsonObject outcome = outcomeOut((int) Json.num(f, "outcomeId", -1));
        if (outcome != null) {
            out.add("outcome", outcome);
        }
        JsonObject data = Json.objAt(f, "flightData");
        if (data != null && data.size() > 0) {
            out.add("flightData", data.deepCopy());
        }
        if (includeSteps && plan != null) {
            JsonArray steps = new JsonArray();
            for (JsonObject st : steps(plan)) {
                steps.add(Json.obj("id", Json.num(st, "id", 0), "stepNumber", Json.num(st, "stepNumber", 0),
                        "type", Json.str(st, "type"), "name", Json.str(st, "name"), "date", dueDate(f, st),
                        "triggerAfterDays", Json.num(st, "triggerAfterDays", 0)));
            }
            out.add("steps", steps);
        }
        return out;
    }

    private JsonElement getFlights(Http.Req r) {
        if (r.q("flightId") != null) {
            return Json.obj("results", flightOut(flight(r, r.qInt("flightId", -1)), true));
        }
        String personId = r.q("personId");
        boolean allUsers = Boolean.parseBoolean(r.q("includeAllUsers"));
        List<String> statuses = r.qAll("status[]");
        List<JsonObject> list = new ArrayList<>();
        for (JsonObject f : store().flights.values()) {
            JsonObject plan = store().flightPlans.get((int) Json.num(f, "flightPlanId", -1));
            String org = Json.str(plan, "orgId");
            if (org != null && !org.equals(Json.str(r.org, "id"))) {
                continue;
            }
            if (!allUsers && !userId(r).equals(Json.str(f, "ownerId"))) {
                continue;
            }
            if (personId != null && !personId.equals(Json.str(f, "personId"))) {
                continue;
            }
            if (!statuses.isEmpty() && !statuses.contains(Json.str(f, "status"))) {
                continue;
            }
            list.add(f);
        }
        if (Boolean.parseBoolean(r.q("countOnly"))) {
            return Json.obj("count", list.size());
        }
        JsonArray out = new JsonArray();
        for (JsonObject f : list) {
            out.add(flightOut(f, Boolean.parseBoolean(r.q("includeSteps"))));
        }
        return Json.obj("results", out);
    }

    /** Flight errors for a person and a plan (FlightError), empty when the flight may start. */
    private JsonArray validate(Http.Req r, String personId, int planId) {
        JsonArray errors = new JsonArray();
        JsonObject person = server.services.recordOrFail(r, personId);
        JsonObject rec = Json.obj("id", personId, "type", Json.str(person, "type"),
                "fields", Json.obj("Name", store().nameOf(person), "Company", Store.field(person, "Company")));
        for (JsonObject f : store().flights.values()) {
            String status = Json.str(f, "status", "");
            boolean active = !"finished".equals(status);
            if (active && personId.equals(Json.str(f, "personId"))) {
                boolean same = Json.num(f, "flightPlanId", -1) == planId;
                errors.add(Json.obj("error", same ? "IN_THIS_FLIGHT" : "IN_ANOTHER_FLIGHT", "record", rec));
                break;
            }
        }
        boolean noEmail = Json.bool(Store.fields(person), "HasOptedOutOfEmail", false);
        boolean noCall = Json.bool(Store.fields(person), "DoNotCall", false);
        if (noEmail || noCall) {
            errors.add(Json.obj("error", noEmail && noCall ? "OPTED_OUT_BOTH" : noEmail ? "OPTED_OUT_EMAIL" : "OPTED_OUT_CALL",
                    "record", rec));
        }
        return errors;
    }

    /**
     * POST flightplans/flights: {"validate":true,...} checks a person; {"flightId", field: value}
     * (form-encoded) changes one field; anything else starts a flight.
     */
    private JsonElement postFlights(Http.Req r) {
        JsonObject body = r.json();
        if (Json.bool(body, "validate", false)) {
            int planId = (int) Json.num(body, "flightPlanId", -1);
            plan(r, planId);
            return Json.obj("invalid", validate(r, Json.str(body, "personId"), planId));
        }
        if (body.has("flightId") && !body.has("flightPlanId")) {
            JsonObject f = ownFlight(r, (int) Json.num(body, "flightId", -1));
            for (Map.Entry<String, JsonElement> e : body.entrySet()) {
                String k = e.getKey();
                if ("flightId".equals(k)) {
                    continue;
                }
                if ("status".equals(k)) {
                    String v = e.getValue().getAsString();
                    if (!List.of("in_progress", "paused", "finished", "not_started").contains(v)) {
                        throw Http.ApiError.invalid("INVALID_STATUS", "bad flight status " + v);
                    }
                } else if (!List.of("whatId", "startDate", "currentDraftId").contains(k)) {
                    throw Http.ApiError.invalid("INVALID_FIELD", "flights have no editable field " + k);
                }
                f.add(k, e.getValue());
            }
            return Json.obj("flight", flightOut(f, false));
        }
        int planId = (int) Json.num(body, "flightPlanId", -1);
        JsonObject plan = plan(r, planId);
        String personId = Json.str(body, "personId");
        if (personId == null) {
            throw Http.ApiError.invalid("REQUIRED_FIELD_MISSING", "personId");
        }
        JsonArray errors = validate(r, personId, planId);
        for (JsonElement e : errors) {
            String code = Json.str(e.getAsJsonObject(), "error");
            if (!Json.bool(body, "ignoreValidation", false) || "IN_THIS_FLIGHT".equals(code) || "IN_ANOTHER_FLIGHT".equals(code)) {
                return Json.obj("data", Json.obj("msg", code, "errors", errors));
            }
        }
        if (steps(plan).isEmpty()) {
            return Json.obj("data", Json.obj("msg", "EMPTY_FLIGHT_PLAN"));
        }
        long start = Json.num(body, "startDate", System.currentTimeMillis());
        String startDate = Instant.ofEpochMilli(start).atZone(ZoneId.systemDefault()).toLocalDate().toString();
        int id = store().newFlightId();
        JsonObject f = Json.obj("flightId", id, "flightPlanId", planId, "personId", personId,
                "whatId", Json.str(body, "whatId"), "ownerId", userId(r),
                "status", startDate.compareTo(Store.today()) > 0 ? "not_started" : "in_progress",
                "currentStepNumber", Json.num(steps(plan).get(0), "stepNumber", 1), "startDate", startDate,
                "taskId", Json.str(body, "taskId"));
        if (Json.str(body, "messageId") != null) {
            Json.arrOrNew(f, "messageIds").add(Json.str(body, "messageId"));
        }
        store().flights.put(id, f);
        return Json.obj("flight", flightOut(f, true));
    }

    private JsonObject ownFlight(Http.Req r, int id) {
        JsonObject f = flight(r, id);
        if (!userId(r).equals(Json.str(f, "ownerId"))) {
            throw Http.ApiError.invalid("FLIGHT_NOT_FOUND", "no flight " + id + " of this user");
        }
        return f;
    }

    /** PATCH flightplans/flights {"flightId","flightData":{...}}: merges the flight's data. */
    private JsonElement patchFlight(Http.Req r) {
        JsonObject body = r.json();
        JsonObject f = ownFlight(r, (int) Json.num(body, "flightId", -1));
        JsonObject data = Json.objAt(body, "flightData");
        if (data == null) {
            throw Http.ApiError.invalid("REQUIRED_FIELD_MISSING", "flightData");
        }
        JsonObject stored = Json.objOrNew(f, "flightData");
        for (Map.Entry<String, JsonElement> e : data.entrySet()) {
            stored.add(e.getKey(), e.getValue());
        }
        return Json.obj("flight", flightOut(f, false));
    }

    Integer flightOfMessage(String guid) {
        if (guid == null) {
            return null;
        }
        for (JsonObject f : store().flights.values()) {
            if (Json.strings(Json.arrAt(f, "messageIds")).contains(guid)) {
                return (int) Json.num(f, "flightId", 0);
            }
        }
        return null;
    }

    // ---- steps ----

    private JsonElement steps(Http.Req r) {
        JsonObject plan = plan(r, r.qInt("flightPlanId", -1));
        JsonObject who = r.q("whoId") == null ? null : server.services.recordOrFail(r, r.q("whoId"));
        JsonObject what = r.q("whatId") == null ? null : server.services.recordOrFail(r, r.q("whatId"));
        if (r.q("stepId") != null) {
            long stepId = r.qInt("stepId", -1);
            for (JsonObject st : steps(plan)) {
                if (Json.num(st, "id", -2) == stepId) {
                    return Json.obj("data", stepOut(st, null, who, what, r));
                }
            }
            throw Http.ApiError.invalid("STEP_NOT_FOUND", "no step " + stepId);
        }
        JsonArray out = new JsonArray();
        for (JsonObject st : steps(plan)) {
            out.add(stepOut(st, null, who, what, r));
        }
        return Json.obj("steps", out);
    }

    // ---- transitions ----

    private JsonElement transitionRequest(Http.Req r) {
        JsonObject body = r.json();
        JsonObject f = ownFlight(r, (int) Json.num(body, "flightId", -1));
        transition(f, Json.str(body, "transition", ""), Json.objAt(body, "payload"));
        return Json.obj("results", flightOut(f, true));
    }

    private void transition(JsonObject f, String transition, JsonObject payload) {
        String status = Json.str(f, "status", "in_progress");
        boolean active = status.equals("in_progress") || status.equals("not_started") || status.equals("error");
        switch (transition.toLowerCase(Locale.ROOT)) {
            case "pause":
                require(active, transition, status);
                f.addProperty("status", "paused");
                break;
            case "resume":
            case "start":
            case "retry":
                require(!status.equals("finished"), transition, status);
                f.addProperty("status", "in_progress");
                break;
            case "stop":
            case "cancel":
            case "finish":
            case "end":
                require(!status.equals("finished"), transition, status);
                finish(f, payload == null ? -1 : (int) Json.num(payload, "outcomeId", -1));
                break;
            case "reply":
            case "reply_received":
                require(!status.equals("finished"), transition, status);
                f.addProperty("status", "reply_received");
                break;
            case "sent":
            case "next":
            case "skip":
            case "complete":
            case "done":
                require(active || status.equals("reply_received"), transition, status);
                if (payload != null && Json.str(payload, "messageId") != null) {
                    Json.arrOrNew(f, "messageIds").add(Json.str(payload, "messageId"));
                }
                advance(f);
                break;
            default:
                throw Http.ApiError.invalid("INVALID_TRANSITION", "unknown transition " + transition);
        }
    }

    private static void require(boolean ok, String transition, String status) {
        if (!ok) {
            throw Http.ApiError.invalid("INVALID_TRANSITION", "cannot " + transition + " a flight that is " + status);
        }
    }

    private void advance(JsonObject f) {
        JsonObject plan = store().flightPlans.get((int) Json.num(f, "flightPlanId", -1));
        long current = Json.num(f, "currentStepNumber", 1);
        for (JsonObject st : steps(plan)) {
            long n = Json.num(st, "stepNumber", 0);
            if (n > current) {
                f.addProperty("currentStepNumber", n);
                f.addProperty("status", "in_progress");
                return;
            }
        }
        finish(f, -1);
    }

    private void finish(JsonObject f, int outcomeId) {
        JsonObject plan = store().flightPlans.get((int) Json.num(f, "flightPlanId", -1));
        if (outcomeId < 0 || !store().outcomes.containsKey(outcomeId)) {
            outcomeId = (int) Json.num(plan, "defaultOutcomeId", -1);
        }
        f.addProperty("status", "finished");
        f.addProperty("endDate", Store.today());
        if (outcomeId >= 0) {
            f.addProperty("outcomeId", outcomeId);
        }
    }

    /** log_call / log_todo: the activity becomes a task; a flight's current step then moves on. */
    JsonElement logActivity(Http.Req r, boolean call) {
        JsonObject body = r.json();
        JsonObject fields = Json.obj(
                "Subject", Json.str(body, "subject", call ? "Call" : "To-do"),
                "Description", Json.str(body, "description"),
                "Status", Json.str(body, "status", "Completed"),
                "WhoId", Json.str(body, "whoId"), "WhatId", Json.str(body, "whatId"));
        String date = Json.str(body, "date");
        if (date != null && date.matches("\\d{4}-\\d{2}-\\d{2}.*")) {
            fields.addProperty("ActivityDate", date.substring(0, 10));
        }
        if (call) {
            fields.addProperty("Type", "Call");
            fields.addProperty("TaskSubtype", "Call");
            Json.put(fields, "CallDurationInSeconds", Json.str(body, "duration"));
            Json.put(fields, "CallDisposition", Json.str(body, "result"));
        }
        JsonObject custom = Json.objAt(body, "customFields");
        if (custom != null) {
            for (Map.Entry<String, JsonElement> e : custom.entrySet()) {
                fields.add(e.getKey(), e.getValue());
            }
        }
        JsonObject f = null;
        if (body.has("flightId") && Json.num(body, "flightId", -1) > 0) {
            f = ownFlight(r, (int) Json.num(body, "flightId", -1));
        }
        JsonObject task = server.services.createTask(r, fields);
        if (f != null) {
            JsonObject step = currentStep(f);
            long stepId = Json.num(body, "stepId", -1);
            if (step != null && (stepId < 0 || Json.num(step, "id", -2) == stepId)) {
                advance(f);
            }
        }
        return Json.obj("taskId", Json.str(task, "id"));
    }

    // ---- outcomes and analytics ----

    private JsonElement outcomes(Http.Req r) {
        if (r.q("outcomeId") != null) {
            int id = r.qInt("outcomeId", -1);
            JsonObject o = outcomeOut(id);
            if (o == null) {
                throw Http.ApiError.invalid("OUTCOME_NOT_FOUND", "no outcome " + id);
            }
            if (Boolean.parseBoolean(r.q("includeMetrics"))) {
                int count = 0;
                for (JsonObject f : store().flights.values()) {
                    if (Json.num(f, "outcomeId", -1) == id) {
                        count++;
                    }
                }
                long value = Json.num(o, "value", 0);
                o.add("metrics", Json.obj("count", count, "totalGoalValue", String.valueOf(count * value)));
            }
            return Json.obj("data", o);
        }
        JsonArray out = new JsonArray();
        for (Integer id : store().outcomes.keySet()) {
            out.add(outcomeOut(id));
        }
        return Json.obj("data", out);
    }

    private static final String[][] ANALYTICS_COLUMNS = {
        {"name", "Flight plan"}, {"flights", "Flights"}, {"inFlight", "In flight"}, {"finished", "Finished"},
        {"positive", "Positive"}, {"negative", "Negative"}, {"opened", "Opened"}, {"replied", "Replied"},
    };

    /** One row per flight plan, counting its flights (started between start and end, with outcomeId). */
    private JsonElement analytics(Http.Req r) {
        long start = r.q("start") == null ? Long.MIN_VALUE : Long.parseLong(r.q("start"));
        long end = r.q("end") == null ? Long.MAX_VALUE : Long.parseLong(r.q("end"));
        int outcomeFilter = r.qInt("outcomeId", -1);
        List<long[]> counts = new ArrayList<>();
        List<JsonObject> plans = visiblePlans(r);
        for (JsonObject p : plans) {
            long[] c = new long[ANALYTICS_COLUMNS.length];
            for (JsonObject f : store().flights.values()) {
                if (Json.num(f, "flightPlanId", -1) != Json.num(p, "id", -2)) {
                    continue;
                }
                long started = LocalDate.parse(Json.str(f, "startDate", Store.today()).substring(0, 10))
                        .atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli();
                if (started < start || started > end
                        || outcomeFilter >= 0 && Json.num(f, "outcomeId", -1) != outcomeFilter) {
                    continue;
                }
                String status = Json.str(f, "status", "");
                c[1]++;
                c[2] += status.equals("finished") ? 0 : 1;
                c[3] += status.equals("finished") ? 1 : 0;
                JsonObject outcome = store().outcomes.get((int) Json.num(f, "outcomeId", -1));
                if (outcome != null) {
                    c["positive".equals(Json.str(outcome, "indication")) ? 4 : 5]++;
                }
                for (String guid : Json.strings(Json.arrAt(f, "messageIds"))) {
                    JsonObject m = store().tracked.get(guid);
                    if (m != null) {
                        c[6] += Store.countEvents(m, "email_open") > 0 ? 1 : 0;
                        c[7] += Store.countEvents(m, "reply") > 0 ? 1 : 0;
                    }
                }
            }
            counts.add(c);
        }
        List<Integer> order = new ArrayList<>();
        for (int i = 0; i < plans.size(); i++) {
            order.add(i);
        }
        int sortColumn = 0;
        for (int i = 0; i < ANALYTICS_COLUMNS.length; i++) {
            if (ANALYTICS_COLUMNS[i][0].equals(r.q("sortBy"))) {
                sortColumn = i;
            }
        }
        final int sc = sortColumn;
        Comparator<Integer> cmp = sc == 0 ? Comparator.comparing(i -> Json.str(plans.get(i), "name", ""))
                : Comparator.comparingLong(i -> counts.get(i)[sc]);
        order.sort("desc".equalsIgnoreCase(r.q("sortDir")) ? cmp.reversed() : cmp);
        int pageSize = r.qInt("limit", -1) >= 0 ? Math.max(1, r.qInt("limit", 50)) : r.qInt("pageSize", 50);
        int page = Math.max(1, r.qInt("page", 1));
        JsonArray columns = new JsonArray();
        for (String[] c : ANALYTICS_COLUMNS) {
            JsonArray classes = new JsonArray();
            if (!"name".equals(c[0])) {
                classes.add("metric");
            }
            columns.add(Json.obj("fieldNameOrPath", c[0], "label", c[1], "classes", classes,
                    "sortable", true, "hidden", false, "isFixed", "name".equals(c[0])));
        }
        JsonArray rows = new JsonArray();
        for (int k = (page - 1) * pageSize; k < Math.min(order.size(), page * pageSize); k++) {
            int i = order.get(k);
            JsonArray cells = new JsonArray();
            for (int col = 0; col < ANALYTICS_COLUMNS.length; col++) {
                String value = col == 0 ? Json.str(plans.get(i), "name") : String.valueOf(counts.get(i)[col]);
                JsonArray values = new JsonArray();
                values.add(Json.obj("type", "text", "value", value));
                cells.add(Json.obj("fieldNameOrPath", ANALYTICS_COLUMNS[col][0], "classes", new JsonArray(), "values", values));
            }
            rows.add(Json.obj("columns", cells));
        }
        return Json.obj("metric", r.q("metric"), "columns", columns, "rows", rows);
    }

    // ---- action items ----

    private List<String> selection(Http.Req r) {
        JsonArray stored = Json.arrAt(r.user, "actionItemsFilter");
        return stored == null ? null : Json.strings(stored);
    }

    private JsonArray filterNodes(Http.Req r) {
        List<String> selected = selection(r);
        JsonArray types = new JsonArray();
        for (String[] t : new String[][]{{"call", "Calls"}, {"email", "Emails"}, {"todo", "To-dos"}}) {
            types.add(Json.obj("id", t[0], "label", t[1], "type", t[0],
                    "selected", selected == null || selected.contains("type/" + t[0])));
        }
        JsonArray plans = new JsonArray();
        for (JsonObject p : visiblePlans(r)) {
            String pid = String.valueOf(Json.num(p, "id", 0));
            JsonArray stepNodes = new JsonArray();
            for (JsonObject st : steps(p)) {
                String n = String.valueOf(Json.num(st, "stepNumber", 0));
                stepNodes.add(Json.obj("id", n, "label", "Step " + n + ": " + Json.str(st, "name", ""),
                        "type", Json.str(st, "type"), "stepNumber", n,
                        "selected", selected == null || selected.contains("flightplan/" + pid + "/" + n)));
            }
            plans.add(Json.obj("id", pid, "label", Json.str(p, "name"), "multi", true, "nodes", stepNodes));
        }
        JsonArray nodes = new JsonArray();
        nodes.add(Json.obj("id", "type", "label", "Action type", "multi", true, "nodes", types));
        nodes.add(Json.obj("id", "flightplan", "label", "Flight plans", "multi", true, "nodes", plans));
        return nodes;
    }

    /** Body {"content":[{"nodes":["type","call"]},{"nodes":["flightplan","<planId>","<step>"]}]}. */
    private JsonElement saveFilter(Http.Req r) {
        JsonArray content = Json.arrAt(r.json(), "content");
        if (content == null) {
            throw Http.ApiError.invalid("REQUIRED_FIELD_MISSING", "content");
        }
        JsonArray paths = new JsonArray();
        for (JsonObject item : Json.objects(content)) {
            List<String> path = Json.strings(Json.arrAt(item, "nodes"));
            if (path.size() < 2) {
                throw Http.ApiError.invalid("INVALID_FILTER", "a filter path needs at least two nodes");
            }
            paths.add(String.join("/", path));
        }
        r.user.add("actionItemsFilter", paths);
        return Json.obj("nodes", filterNodes(r));
    }

    private JsonElement actionItems(Http.Req r) {
        List<String> selected = selection(r);
        int onlyFlight = r.qInt("flightId", -1);
        List<JsonObject> items = new ArrayList<>();
        for (JsonObject f : store().flights.values()) {
            if (!userId(r).equals(Json.str(f, "ownerId")) || !"in_progress".equals(Json.str(f, "status"))) {
                continue;
            }
            if (onlyFlight >= 0 && Json.num(f, "flightId", -1) != onlyFlight) {
                continue;
            }
            JsonObject step = currentStep(f);
            if (step == null) {
                continue;
            }
            String type = Json.str(step, "type", "todo");
            String filterType = "bookmeeting".equals(type) ? "email" : type;
            String planId = String.valueOf(Json.num(f, "flightPlanId", 0));
            String stepNumber = String.valueOf(Json.num(step, "stepNumber", 0));
            if (onlyFlight < 0 && selected != null && (!selected.contains("type/" + filterType)
                    || !selected.contains("flightplan/" + planId + "/" + stepNumber) && hasPlanSelection(selected))) {
                continue;
            }
            JsonObject plan = store().flightPlans.get((int) Json.num(f, "flightPlanId", -1));
            JsonObject content = Json.objAt(step, "content");
            String actionType = "call".equals(type) ? "call" : "todo".equals(type) ? "todo"
                    : Json.bool(step, "saveEmailsToDraft", true) ? "draft" : "manual_email";
            items.add(Json.obj("stageId", Json.num(step, "id", 0), "flightId", Json.num(f, "flightId", 0),
                    "flightPlanId", Json.num(f, "flightPlanId", 0), "flightPlanName", Json.str(plan, "name"),
                    "stageType", type, "userId", userId(r), "flightStatus", Json.str(f, "status"),
                    "personId", Json.str(f, "personId"), "whatId", Json.str(f, "whatId"),
                    "dueDate", dueDate(f, step), "originalDueDate", dueDate(f, step),
                    "subject", fill(Json.str(content, "subject", Json.str(step, "name")),
                            store().record(Json.str(f, "personId"), Json.str(r.org, "id")),
                            store().record(Json.str(f, "whatId"), Json.str(r.org, "id")), r),
                    "stepId", Json.num(step, "id", 0), "stepType", type, "stepName", Json.str(step, "name"),
                    "stepNumber", Json.num(step, "stepNumber", 0), "timezone", Json.str(r.user, "timezone"),
                    "actionType", actionType, "isDraft", "draft".equals(actionType), "nextTransitionKey", "sent"));
        }
        items.sort(Comparator.comparing(i -> Json.str(i, "dueDate", "")));
        if ("true".equals(r.q("countOnly"))) {
            return Json.obj("count", items.size());
        }
        int pageSize = 20;
        int page = Math.max(1, r.qInt("page", 1));
        JsonArray out = new JsonArray();
        for (int i = onlyFlight >= 0 ? 0 : (page - 1) * pageSize;
             i < (onlyFlight >= 0 ? items.size() : Math.min(items.size(), page * pageSize)); i++) {
            out.add(items.get(i));
        }
        return Json.obj("results", out, "count", items.size());
    }

    private static boolean hasPlanSelection(List<String> selected) {
        for (String s : selected) {
            if (s.startsWith("flightplan/")) {
                return true;
            }
        }
        return false;
    }
}
