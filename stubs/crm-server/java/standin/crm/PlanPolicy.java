/*
 * Stand-in for the CRM server (https://<authority>/services/...), which can't be had.
 * Not the vendor's code: a small replacement written from what the app's client sends and reads.
 *
 * PlanPolicy: the plan that services/plan returns is the app's licence and trial check. The
 * stand-in grants nothing: every account is an unpaid one whose trial is over (mobile_status
 * "expired", no plan permission, every user permission "up" or "off"), so gated features show the
 * app's upsell or refusal. This is fixed in code on purpose: no seed entry, setting or request
 * changes it.
 */
package standin.crm;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.time.LocalDate;

final class PlanPolicy {

    /** Every permission code the app knows (Plan.Permission). */
    private static final String[] CODES = {
        "activities_list", "add_to_salesforce", "assistant_to", "auto_log", "basic_apps", "basic_search",
        "block_org_opens", "calendar_sync", "calendar_sync_block_domains", "calendar_ui",
        "case_assignment_rules_prompt", "cases_list", "chatter_attachment_preference",
        "color_calendar_sync", "compose_bar", "create_records", "customize_ci", "dashboard",
        "disable_auto_relate_rules", "disable_event_color_sync", "disable_office365_cal_sync",
        "disable_private_event_sync", "disable_what_id_rules", "edit_html_templates", "edit_layout",
        "edit_public_templates", "email_attachments", "email_campaign", "email_fields", "email_sync",
        "email_templates", "email_tracking", "enhanced_search", "exchange_cal_sync", "flight_plans",
        "followup_reminders", "force_auto_log_compose", "full_snapshot", "google_cal_sync", "inbox_apps",
        "lead_assignment_rules_prompt", "link_tracking", "mobile", "my_tasks", "new_record_menu",
        "opportunities_list", "quick_add_to_salesforce", "rapid_calendar_sync", "related_lists",
        "reply_tracking", "salesforce", "salesforce_link", "send_later", "signature_extraction",
        "standard_search", "universal_search", "what_id_rules",
    };

    private PlanPolicy() {
    }

    /** "off" for switches and admin prompts, where an upsell makes no sense; "up" for the rest. */
    private static String valueFor(String code) {
        if (code.startsWith("disable_") || code.startsWith("force_") || code.endsWith("_prompt")
                || code.equals("mobile")) {
            return "off";
        }
        return "up";
    }

    /** The trial ended 14 days after the org was created, and in any case before today. */
    static String trialExpDate(JsonObject org) {
        LocalDate yesterday = LocalDate.now().minusDays(1);
        String created = Json.str(org, "created");
        LocalDate end = yesterday;
        if (created != null) {
            try {
                end = LocalDate.parse(created).plusDays(14);
            } catch (RuntimeException e) {
                end = yesterday;
            }
        }
        return (end.isAfter(yesterday) ? yesterday : end).toString();
    }

    static JsonObject plan(JsonObject org) {
        JsonObject userPermissions = new JsonObject();
        for (String code : CODES) {
            userPermissions.addProperty(code, valueFor(code));
        }
        return Json.obj(
                "id", "none",
                "name", "No plan",
                "status", "expired",
                "mobile_status", "expired",
                "trial_exp_date", trialExpDate(org),
                "permissions", new JsonArray(),
                "user_permissions", userPermissions);
    }
}
