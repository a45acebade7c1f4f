package unnamed;

import com.google.firebase.crashlytics.internal.model.CrashlyticsReport;

/**
 * A crash report with the id of the session it belongs to (AutoValue_CrashlyticsReportWithSessionId
 * is its value class).
 */
abstract class CrashlyticsReportWithSessionId {
    public abstract CrashlyticsReport getReport();

    public abstract String getSessionId();
}
