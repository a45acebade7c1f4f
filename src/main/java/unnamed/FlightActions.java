/*
 * Static helpers for flight plans: the action methods send a named transition through
 * CrmServiceTask, logging a call or to-do action first for calls and tasks, then report the event
 * to AnalyticsManager, while startFlightFromTask logs a flight task instead. The remaining methods
 * turn flight data into display text and icons: the step-type lookup backs both the icons and the
 * supported-type check, date strings are parsed with DateUtils, and getFlightStatusMessage
 * combines step lookup, locale resolution and formatTrigger into one status line.
 */
package unnamed;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.format.DateFormat;

import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.core.util.Pair;

import com.garnelin.cirrusinsight.R;
import com.garnelin.cirrusinsight.crm.CrmServiceTask;
import com.garnelin.cirrusinsight.crm.database.AccountInfo;
import com.garnelin.cirrusinsight.crm.database.ActionItem;
import com.garnelin.cirrusinsight.crm.database.Flight;
import com.garnelin.cirrusinsight.crm.database.LogFlightInfo;
import com.garnelin.cirrusinsight.crm.database.Outcome;
import com.garnelin.cirrusinsight.crm.database.Step;
import com.garnelin.cirrusinsight.crm.database.Transition;

import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Each flight action sends a named transition through CrmServiceTask and then records it with
 * AnalyticsManager.
 */
public class FlightActions {

    /**
     * The call is logged with the flight info's string form before the "called" transition, and
     * the analytics event carries the call's duration and status.
     */
    public static void logCalled(Context context, String eventId, LogFlightInfo logFlightInfo) {
        CrmServiceTask.logCallAction(context, logFlightInfo.toString());
        CrmServiceTask.transitionFlight(context, logFlightInfo.getFlightId(), "called");
        AnalyticsManager.getInstance(context).logCall(logFlightInfo.getDuration(),
                logFlightInfo.getStatus());
    }

    /**
     * Like logCalled, but logs a to-do action and sends "task_done".
     */
    public static void logTaskDone(Context context, String eventId, LogFlightInfo logFlightInfo) {
        CrmServiceTask.logTodoAction(context, logFlightInfo.toString());
        CrmServiceTask.transitionFlight(context, logFlightInfo.getFlightId(), "task_done");
        AnalyticsManager.getInstance(context).logActionCompleted(eventId);
    }

    public static void continueFlight(Context context, String eventId, int flightId) {
        CrmServiceTask.transitionFlight(context, flightId, "continue");
        AnalyticsManager.getInstance(context).logResumeFlight(eventId);
    }

    /**
     * Converts a 24-hour "H:mm:ss" string to 12-hour text, e.g. "14:05:00" to 2:05 with the
     * locale's afternoon marker; null when DateUtils cannot parse it.
     */
    private static String formatTime(String timeStr) {
        Date time = DateUtils.parseDate(timeStr, "H:mm:ss");
        if (time != null) {
            return DateFormat.format("h:mm a", time).toString();
        }
        return null;
    }

    /**
     * Returns null for a null item, or for a supported step whose action type is null or not
     * listed; a step type with no icon mapping gets the unsupported label instead. The
     * book-meeting reply and draft variants reuse the plain reply and draft labels.
     */
    public static String getActionItemLabel(Context context, ActionItem actionItem) {
        String label = null;
        if (actionItem != null) {
            String stepType = actionItem.getStepType();
            if (isSupportedStepType(stepType)) {
                String actionType = actionItem.getActionType();
                if (actionType != null) {
                    switch (actionType) {
                        case "auto_email":
                            label = context.getString(R.string.event_label_auto_email);
                            break;
                        case "bookmeeting_auto_email":
                            label = context.getString(R.string.event_label_auto_book_meeting);
                            break;
                        case "todo":
                            label = context.getString(R.string.event_label_todo);
                            break;
                        case "reply":
                            label = context.getString(R.string.event_label_reply);
                            break;
                        case "draft":
                            label = context.getString(R.string.event_label_draft);
                            break;
                        case "bookmeeting_reply":
                            // Same as reply
                            label = context.getString(R.string.event_label_reply);
                            break;
                        case "bookmeeting_draft":
                            // Same as draft
                            label = context.getString(R.string.event_label_draft);
                            break;
                        case "manual_email":
                            label = context.getString(R.string.event_label_manual_email);
                            break;
                        case "bookmeeting_manual_email":
                            label = context.getString(R.string.event_label_manual_book_meeting);
                            break;
                        case "call":
                            label = context.getString(R.string.event_label_call);
                            break;
                    }
                }
            } else {
                label = context.getString(R.string.event_label_unsupported);
            }
        }
        return label;
    }

    /**
     * The due date string is read with a pattern ending in a literal 'Z'; a null item or date
     * string gives null.
     */
    public static Date getDueDate(ActionItem actionItem) {
        if (actionItem != null) {
            String dueDateStr = actionItem.getDueDate();
            if (dueDateStr != null) {
                return DateUtils.parseDate(dueDateStr, "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
            }
        }
        return null;
    }

    /**
     * Whole minutes from now to the due date, truncated toward zero by integer division: 90
     * seconds ahead gives 1, 90 seconds overdue gives -1. A missing or unparseable due date gives
     * 0.
     */
    public static int getMinutesUntilDue(ActionItem actionItem) {
        Date dueDate = getDueDate(actionItem);
        if (dueDate != null) {
            long dueDateMilli = dueDate.getTime();
            long nowMilli = System.currentTimeMillis();
            if (dueDateMilli != nowMilli) {
                return (int) ((dueDateMilli - nowMilli) / 60000);
            }
        }
        return 0;
    }

    public static Step findNextStep(Step step, List<Step> steps) {
        int stepNumber = step.getStepNumber();
        int nextStepNumber = stepNumber + 1;
        // Assumes steps are numbered 1 to steps.size(): for the last one, e.g. step 4 of 4, step 5
        // is not searched for and null is returned. A null list also gives null.
        if (steps != null && nextStepNumber <= steps.size()) {
            for (Step candidate : steps) {
                if (candidate.getStepNumber() == nextStepNumber) {
                    return candidate;
                }
            }
        }
        return null;
    }

    public static String getFlightStatusMessage(Context context, Flight flight) {
        if (flight == null) {
            return context.getString(R.string.dialog_flight_plan_sent_success);
        }
        String statusMessage;
        Step nextStep = null;
        Step step = flight.getStep();
        // Without an attached step, the current one is found by currentStepId in the step list,
        // which must then not be null; if none matches, nextStep stays null and the default
        // outcome is described.
        if (step == null) {
            int currentStepId = flight.getCurrentStepId();
            for (Step candidate : flight.getSteps()) {
                if (candidate.getId() == currentStepId) {
                    step = candidate;
                    break;
                }
            }
            if (step != null) {
                nextStep = findNextStep(step, flight.getSteps());
            }
        } else {
            nextStep = findNextStep(flight.getStep(), flight.getSteps());
        }
        if (nextStep != null) {
            String nextTransition = flight.getNextTransition();
            if (nextTransition != null) {
                // The next transition time is localized with the account's locale, or with
                // Locale.US when no account info is stored.
                AccountInfo accountInfo = CrmServiceTask.loadAccountInfo(context);
                final Locale locale;
                if (accountInfo != null) {
                    locale = LocaleResolver.resolveLocale(accountInfo.getLocale());
                } else {
                    locale = Locale.US;
                }
                nextTransition = DateUtils.localizeDateTime(locale, nextTransition);
                statusMessage = context.getString(R.string.format_next_step_scheduled_with_transition,
                        nextStep.getStepNumber(), nextStep.getName(), nextTransition);
            } else {
                statusMessage = context.getString(R.string.format_next_step_scheduled,
                        nextStep.getStepNumber(), nextStep.getName());
            }
        } else {
            // With no next step the message names the flight plan's default outcome, which must
            // not be null here, and adds its trigger when formatTrigger yields one.
            Outcome outcome = flight.getFlightPlanDefaultOutcome();
            String trigger = formatTrigger(context, outcome.getTriggerAfterTime(),
                    outcome.getTriggerAfterTimeUnit(), outcome.getTriggerAtTime());
            if (trigger != null) {
                statusMessage = context.getString(R.string.format_default_outcome_next_with_trigger,
                        trigger, outcome.getLabel());
            } else {
                statusMessage = context.getString(R.string.format_default_outcome_next, outcome.getLabel());
            }
        }
        return statusMessage;
    }

    /**
     * Step types without an icon mapping get the unsupported drawable and color. The drawable is
     * wrapped with DrawableCompat so setTint also applies on older platform versions.
     */
    public static Drawable getStepIcon(Context context, String stepType) {
        Pair<Integer, Integer> iconAndColor = findStepIconAndColor(stepType);
        final int drawableId = iconAndColor != null?
                iconAndColor.first : R.drawable.step_unsupported;
        final int colorId = iconAndColor != null?
                iconAndColor.second : R.color.step_unsupported;

        Drawable drawable = ContextCompat.getDrawable(context, drawableId);
        int color = ContextCompat.getColor(context, colorId);
        Drawable tintedDrawable = DrawableCompat.wrap(drawable);
        DrawableCompat.setTint(tintedDrawable, color);
        return tintedDrawable;
    }

    /**
     * Maps the four supported step types to drawable and color resource pairs and returns null for
     * others; stepType must not be null, since a switch on a null String throws
     * NullPointerException.
     */
    private static Pair<Integer, Integer> findStepIconAndColor(String stepType) {
        Pair<Integer, Integer> iconAndColor = null;
        switch (stepType) {
            case "email":
                iconAndColor = new Pair<>(
                        R.drawable.step_email, R.color.step_email);
                break;
            case "call":
                iconAndColor = new Pair<>(
                        R.drawable.step_call, R.color.step_call);
                break;
            case "todo":
                iconAndColor = new Pair<>(
                        R.drawable.step_todo, R.color.step_todo);
                break;
            case "bookmeeting":
                iconAndColor = new Pair<>(
                        R.drawable.step_book_meeting, R.color.step_book_meeting);
                break;
        }
        return iconAndColor;
    }

    /**
     * A non-empty atTime takes priority: with a positive day count (unit 1) it reads as a time
     * after that many days, e.g. 2, 1, "09:30:00" gives the days plural for 2 with 9:30, otherwise
     * just at that time; an atTime DateUtils cannot parse gives null. Without atTime, a positive
     * afterTime uses the minutes plural for unit 0 or the days plural for unit 1. Any other case
     * returns null.
     */
    public static String formatTrigger(Context context, int afterTime, int afterTimeUnit,
                                       String atTime) {
        String timeString = null;
        if (atTime != null && !atTime.isEmpty()) {
            String formattedTime = formatTime(atTime);
            if (formattedTime != null) {
                if (afterTime > 0 && afterTimeUnit == 1) {
                    timeString = context.getResources()
                            .getQuantityString(R.plurals.format_trigger_at_after_days,
                                    afterTime, afterTime, formattedTime);
                } else {
                    timeString = context.getString(R.string.format_trigger_at, formattedTime);
                }
            }
        } else if (afterTime > 0) {
            if (afterTimeUnit == 0 || afterTimeUnit == 1) {
                int pluralId = afterTimeUnit == 1?
                        R.plurals.format_trigger_after_days :
                        R.plurals.format_trigger_after_minutes;
                timeString = context.getResources()
                        .getQuantityString(pluralId, afterTime, afterTime);
            }
        }
        return timeString;
    }

    /**
     * A step type counts as supported exactly when findStepIconAndColor maps it, which ties this
     * check to the icon table.
     */
    public static boolean isSupportedStepType(String stepType) {
        return findStepIconAndColor(stepType) != null;
    }

    /**
     * Pauses a Flight.
     */
    public static void pauseFlight(Context context, String eventId, final int flightId) {
        CrmServiceTask.transitionFlight(context, flightId, "pause");
        AnalyticsManager.getInstance(context).logPauseFlight(eventId);
    }

    public static void resumeFlight(Context context, String eventId, final int flightId) {
        CrmServiceTask.transitionFlight(context, flightId, "resume");
        AnalyticsManager.getInstance(context).logResumeFlight(eventId);
    }

    /**
     * Stops a Flight based on a stop point, Outcome, notes, and other information.
     */
    public static void stopFlight(Context context, String eventId, final int flightId,
                                  final Outcome outcome, final long stoppedDateUTC, final String notes) {
        // Nothing is sent or logged when outcome is null. The stop payload combines the outcome
        // id, the stop time and the notes.
        if (outcome != null) {
            final String payload = Transition.getPayload(outcome.getId(), stoppedDateUTC, notes).toString();
            CrmServiceTask.transitionFlightWithPayload(context, flightId, "stop", payload);
            AnalyticsManager.getInstance(context).logStopFlight(outcome.getLabel(), outcome.getIndication(), eventId);
        }
    }

    public static void skipFlight(Context context, String eventId, int flightId) {
        CrmServiceTask.transitionFlight(context, flightId, "skip");
        AnalyticsManager.getInstance(context).logSkipTransition(eventId);
    }

    public static void retryFlight(Context context, String eventId, int flightId) {
        CrmServiceTask.transitionFlight(context, flightId, "retry");
        AnalyticsManager.getInstance(context).logRetryTransition(eventId);
    }

    /**
     * Starts a flight by logging a task for the flight plan with the given who, what, task and
     * message ids, rather than by sending a transition.
     */
    public static void startFlightFromTask(Context context, String eventId,
                                           int flightPlanId, String whoId, String whatId, String taskId,
                                           long startDate, String messageId) {
        CrmServiceTask.logFlightTask(context,
                flightPlanId, whoId, whatId, taskId, startDate, messageId);
        AnalyticsManager.getInstance(context).logIndividualStartFlight(eventId);
    }

}
