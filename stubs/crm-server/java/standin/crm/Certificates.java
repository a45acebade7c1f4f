/*
 * Stand-in for the CRM server (https://<authority>/services/...), which can't be had.
 * Not the vendor's code: a small replacement written from what the app's client sends and reads.
 *
 * Certificates: the stand-in's TLS certificate for 127.0.0.1, made at run time with the JDK's
 * keytool into a local folder (system property crm.standin.dir, else target/crm-server under the
 * working directory) when none is there yet. Nothing here is committed: the key pair lives only in
 * that build folder. Also writes a trust store and a PEM copy of the certificate for clients.
 */
package standin.crm;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

final class Certificates {

    static final String ALIAS = "crm-standin";
    /** Protects only a throw-away local key in a build folder; not a secret. */
    static final String STORE_PASSWORD = "standin-local";
    static final String STORE_TYPE = "PKCS12";

    private static Certificates instance;

    final Path dir;
    final Path keyStore;
    final Path trustStore;
    final Path pem;
    private SSLContext serverContext;
    private SSLContext clientContext;

    private Certificates(Path dir) {
        this.dir = dir;
        this.keyStore = dir.resolve("server.p12");
        this.trustStore = dir.resolve("truststore.p12");
        this.pem = dir.resolve("crm-server.pem");
    }

    static synchronized Certificates get() {
        if (instance == null) {
            String configured = System.getProperty("crm.standin.dir");
            Path dir = configured != null ? Paths.get(configured)
                    : Paths.get(System.getProperty("user.dir"), "target", "crm-server");
            Certificates c = new Certificates(dir.toAbsolutePath());
            try {
                c.ensure();
            } catch (IOException | GeneralSecurityException | InterruptedException e) {
                throw new IllegalStateException("cannot prepare the stand-in certificate in " + dir, e);
            }
            instance = c;
        }
        return instance;
    }

    SSLContext serverContext() {
        return serverContext;
    }

    SSLContext clientContext() {
        return clientContext;
    }

    @SuppressWarnings("try") // the lock is held for the block; it is not otherwise used
    private void ensure() throws IOException, GeneralSecurityException, InterruptedException {
        Files.createDirectories(dir);
        // Several JVMs (parallel test forks) may start at once: one makes the key, the others wait.
        try (RandomAccessFile lockFile = new RandomAccessFile(dir.resolve(".lock").toFile(), "rw");
             FileChannel channel = lockFile.getChannel();
             FileLock ignored = channel.lock()) {
            if (!usable()) {
                generate();
            }
            KeyStore ks = load(keyStore);
            X509Certificate cert = (X509Certificate) ks.getCertificate(ALIAS);
            writeTrustFiles(cert);

            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(ks, STORE_PASSWORD.toCharArray());
            serverContext = SSLContext.getInstance("TLS");
            serverContext.init(kmf.getKeyManagers(), null, null);

            TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            tmf.init(load(trustStore));
            clientContext = SSLContext.getInstance("TLS");
            clientContext.init(null, tmf.getTrustManagers(), null);
        }
    }

    /** A keystore is reused while its certificate stays valid for at least another day. */
    private boolean usable() {
        if (!Files.isRegularFile(keyStore)) {
            return false;
        }
        try {
            X509Certificate cert = (X509Certificate) load(keyStore).getCertificate(ALIAS);
            if (cert == null) {
                return false;
            }
            cert.checkValidity(new Date(System.currentTimeMillis() + TimeUnit.DAYS.toMillis(1)));
            return true;
        } catch (IOException | GeneralSecurityException e) {
            return false;
        }
    }

    private void generate() throws IOException, InterruptedException {
        Path tmp = dir.resolve("server.p12.tmp");
        Files.deleteIfExists(tmp);
        String keytool = Paths.get(System.getProperty("java.home"), "bin",
                File.separatorChar == '\\' ? "keytool.exe" : "keytool").toString();
        List<String> cmd = new ArrayList<>();
        Collections.addAll(cmd, keytool, "-genkeypair", "-noprompt",
                "-alias", ALIAS, "-keyalg", "RSA", "-keysize", "2048", "-validity", "825",
                "-dname", "CN=127.0.0.1, OU=CRM stand-in, O=Local test only",
                "-ext", "san=ip:127.0.0.1",
                "-storetype", STORE_TYPE, "-keystore", tmp.toString(),
                "-storepass", STORE_PASSWORD, "-keypass", STORE_PASSWORD);
        Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
        byte[] out = p.getInputStream().readAllBytes();
        if (!p.waitFor(120, TimeUnit.SECONDS) || p.exitValue() != 0 || !Files.isRegularFile(tmp)) {
            throw new IOException("keytool failed: " + new String(out, StandardCharsets.UTF_8));
        }
        Files.move(tmp, keyStore, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
    }

    /**
     * The trust store holds the stand-in's certificate and the JDK's own CA certificates, so a
     * JVM that points javax.net.ssl.trustStore at it still trusts everything it trusted before.
     */
    private void writeTrustFiles(X509Certificate cert) throws IOException, GeneralSecurityException {
        KeyStore ts = KeyStore.getInstance(STORE_TYPE);
        ts.load(null, null);
        Path cacerts = Paths.get(System.getProperty("java.home"), "lib", "security", "cacerts");
        if (Files.isRegularFile(cacerts)) {
            try (InputStream in = Files.newInputStream(cacerts)) {
                KeyStore jdk = KeyStore.getInstance(KeyStore.getDefaultType());
                jdk.load(in, null);
                for (String alias : Collections.list(jdk.aliases())) {
                    Certificate c = jdk.getCertificate(alias);
                    if (c != null) {
                        ts.setCertificateEntry("jdk-" + alias, c);
                    }
                }
            } catch (IOException | GeneralSecurityException e) {
                // Only the stand-in's certificate is then trusted, which is all a test needs.
            }
        }
        ts.setCertificateEntry(ALIAS, cert);
        Path tmp = dir.resolve("truststore.p12.tmp." + ProcessHandle.current().pid());
        try (OutputStream out = Files.newOutputStream(tmp)) {
            ts.store(out, STORE_PASSWORD.toCharArray());
        }
        Files.move(tmp, trustStore, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);

        String body = Base64.getMimeEncoder(64, "\n".getBytes(StandardCharsets.US_ASCII))
                .encodeToString(cert.getEncoded());
        Files.write(pem, ("-----BEGIN CERTIFICATE-----\n" + body + "\n-----END CERTIFICATE-----\n")
                .getBytes(StandardCharsets.US_ASCII));
    }

    private static KeyStore load(Path path) throws IOException, GeneralSecurityException {
        KeyStore ks = KeyStore.getInstance(STORE_TYPE);
        try (InputStream in = Files.newInputStream(path)) {
            ks.load(in, STORE_PASSWORD.toCharArray());
        }
        return ks;
    }

    /**
     * Makes this JVM trust the stand-in: the javax.net.ssl.trustStore properties (read by the
     * JDK's default trust manager, which OkHttp and Conscrypt also consult) and the default
     * SSLContext and HttpsURLConnection socket factory.
     */
    void installAsDefault() {
        System.setProperty("javax.net.ssl.trustStore", trustStore.toString());
        System.setProperty("javax.net.ssl.trustStorePassword", STORE_PASSWORD);
        System.setProperty("javax.net.ssl.trustStoreType", STORE_TYPE);
        SSLContext.setDefault(clientContext);
        HttpsURLConnection.setDefaultSSLSocketFactory(clientContext.getSocketFactory());
    }
}
