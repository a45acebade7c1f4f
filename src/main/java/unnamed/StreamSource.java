package unnamed;

import com.google.firebase.crashlytics.internal.model.CrashlyticsReport;

import java.io.InputStream;

/**
 * A named source of data that can be opened as a stream.
 */
interface StreamSource {
    CrashlyticsReport.FilesPayload.File getTarget();

    /**
     * @return the name of the source.
     */
    String getName();

    /**
     * Returns an InputStream over the data of this source.
     */
    InputStream openStream();
}
