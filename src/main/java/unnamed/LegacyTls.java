package unnamed;

import java.security.GeneralSecurityException;

import javax.net.ssl.SSLContext;

/**
 * A TLS 1.2 context for connections on older platforms, whose default context may not offer it.
 */
public class LegacyTls {

    private static LegacyTls instance;

    private final SSLContext sslContext;

    private LegacyTls() throws GeneralSecurityException {
        sslContext = SSLContext.getInstance("TLSv1.2");
        sslContext.init(null, null, null);
    }

    public static synchronized LegacyTls getInstance() throws GeneralSecurityException {
        if (instance == null) {
            instance = new LegacyTls();
        }
        return instance;
    }

    public SSLContext getSslContext() {
        return sslContext;
    }
}
