/*
 * Immutable value pairing a CrashlyticsReport with a session id string; both are required at
 * construction, and equality, hash code and string form are computed from the pair.
 */
package unnamed;

import com.google.firebase.crashlytics.internal.model.CrashlyticsReport;

import java.util.Objects;

/**
 * Crash report with a session ID
 */
final class AutoValue_CrashlyticsReportWithSessionId extends CrashlyticsReportWithSessionId {

    private final CrashlyticsReport report;
    private final String sessionId;

    /**
     * Rejects a null report or session id with NullPointerException, so equals and hashCode can
     * dereference both fields without null checks.
     */
    AutoValue_CrashlyticsReportWithSessionId(CrashlyticsReport report, String sessionId) {
        if (report == null) {
            throw new NullPointerException("Null report");
        }
        this.report = report;
        if (sessionId == null) {
            throw new NullPointerException("Null sessionId");
        }
        this.sessionId = sessionId;
    }

    @Override
    public CrashlyticsReport getReport() {
        return report;
    }

    @Override
    public String getSessionId() {
        return sessionId;
    }

    @Override
    public boolean equals(Object o) {
        if (o == this) {
            return true;
        }
        // Any CrashlyticsReportWithSessionId with an equal report and session id counts as equal,
        // not only another AutoValue_CrashlyticsReportWithSessionId.
        if (o instanceof CrashlyticsReportWithSessionId) {
            CrashlyticsReportWithSessionId that = (CrashlyticsReportWithSessionId) o;
            return (this.report.equals(that.getReport()))
                    && (this.sessionId.equals(that.getSessionId()));
        }
        return false;
    }

    @Override
    public int hashCode() {
        // Mixes the two field hashes with multiplier 1000003 as h = ((1 * 1000003) ^
        // report.hashCode()) * 1000003 ^ sessionId.hashCode(), with int overflow wrapping, so
        // swapping the two values generally changes the result.
        int h$ = 1;
        h$ *= 1000003;
        h$ ^= this.report.hashCode();
        h$ *= 1000003;
        h$ ^= this.sessionId.hashCode();
        return h$;
    }

    @Override
    public String toString() {
        return "CrashlyticsReportWithSessionId{"
                + "report=" + report + ", "
                + "sessionId=" + sessionId
                + "}";
    }

}
