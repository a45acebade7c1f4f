/*
 * Builds one shared TLS SSLContext whose trust managers take as trust anchors only the CA
 * certificates packaged as class-path resources. The first getInstance call loads each listed
 * certificate into an in-memory key store, passes that store to a TrustManagerFactory and
 * initializes the context with its trust managers. Later calls return the same object.
 */
package com.garnelin.cirrusinsight.auth;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

public class TrustedSslContext {
    // Trust store built only from the CA certificates bundled as resources.

    private static final String[] CA_ASSET_PATHS = {
            "assets/DigiCertGlobalRootCA.cer",
            "assets/AmazonRootCA1.cer"
    };

    /**
     * Created lazily under the class lock in getInstance. If the constructor throws, this stays
     * null and the next call tries again.
     */
    private static TrustedSslContext instance = null;
    /**
     * This initializer runs before the constructor body, so a missing TLS provider surfaces as
     * NoSuchAlgorithmException from the constructor.
     */
    private SSLContext sslContext = SSLContext.getInstance("TLS");

    private TrustedSslContext() throws CertificateException, IOException, KeyStoreException, NoSuchAlgorithmException, KeyManagementException {
        KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
        // Loading with a null stream creates an empty store. A KeyStore must be loaded before
        // setCertificateEntry is called.
        keyStore.load(null, null);

        for (int i=0; i<CA_ASSET_PATHS.length; ++i) {
            // Aliases follow the array index, "ca0" and "ca1", so each certificate gets its own
            // entry instead of replacing the previous one.
            String alias = "ca" + i;
            CertificateFactory certFactory = CertificateFactory.getInstance("X.509");
            InputStream certInputStream = this.getClass().getClassLoader().getResourceAsStream(CA_ASSET_PATHS[i]);
            InputStream caInput = new BufferedInputStream(certInputStream);
            Certificate ca;

            try {
                ca = certFactory.generateCertificate(caInput);
                System.out.println(alias + " = " + ((X509Certificate)ca).getSubjectDN());
            } finally {
                caInput.close();
            }

            // Reached only when parsing succeeded. A parse failure closes the stream in finally
            // and then aborts the whole construction.
            keyStore.setCertificateEntry(alias, ca);
        }

        TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        factory.init(keyStore);

        // Default key managers and secure random:
        sslContext.init(null, factory.getTrustManagers(), null);
    }

    public static synchronized TrustedSslContext getInstance() throws CertificateException, IOException, KeyStoreException, NoSuchAlgorithmException, KeyManagementException {
        if (instance == null) {
            instance = new TrustedSslContext();
        }

        return instance;
    }

    public SSLContext getSslContext() {
        return sslContext;
    }
}
