package unnamed;

import java.util.logging.Logger;

/** The logger of the HTTP classes; request and response content is logged at CONFIG. */
final class LogHolder {
    static final Logger LOGGER = Logger.getLogger(HttpResponse.class.getName());

    private LogHolder() {
    }
}
