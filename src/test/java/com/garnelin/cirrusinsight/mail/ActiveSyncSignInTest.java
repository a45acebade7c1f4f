/*
 * Checks the first HTTP request made when Exchange ActiveSync credentials are registered. A
 * MockWebServer queues one response carrying an MS-ASProtocolVersions header. A default
 * ProxySelector sends every URI to that server, so the request written for the account's host
 * arrives locally with an absolute URL in its request line. Credentials are saved under a fresh
 * UUID and registered, and the queued jobs are run. The test then checks the OPTIONS request line
 * and the Basic Authorization header.
 */
package com.garnelin.cirrusinsight.mail;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import com.garnelin.cirrusinsight.auth.ActiveSyncCredentials;
import com.garnelin.cirrusinsight.auth.CredentialsManager;

import java.io.IOException;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.util.Base64;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * The check of a new Exchange account's credentials (1023): its first request reaches a local
 * server, which the device's HTTP proxy setting points at (the client takes a host name, no port).
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = MailJobs.class)
public class ActiveSyncSignInTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void theFirstRequestGoesOutWithTheUsersBasicAuthorization() throws Exception {
        MailJobs.reset(context);
        MockWebServer server = new MockWebServer();
        // Enqueued before start, so this is the reply to the first request.
        server.enqueue(new MockResponse().addHeader("MS-ASProtocolVersions", "14.1"));
        server.start();
        // Every URI, whatever its host, resolves to the server's proxy address; connectFailed does
        // nothing.
        ProxySelector.setDefault(new ProxySelector() {
            @Override
            public List<Proxy> select(URI uri) {
                return Collections.singletonList(server.toProxyAddress());
            }

            @Override
            public void connectFailed(URI uri, SocketAddress address, IOException e) {
            }
        });
        ActiveSyncCredentials credentials = new ActiveSyncCredentials();
        credentials.setValue("activesyncHost", "exchange.example.com");
        credentials.setValue("activesyncUsername", "ann@example.com");
        credentials.setValue("activesyncPassword", "secret");
        credentials.setValue("activesyncUseSsl", "false");
        String uuid = CredentialsManager.generateUuid();
        CredentialsManager.saveCredentials(context, uuid, credentials);

        MailJobService.registerCredentials(context, uuid, "activesync");
        MailJobs.run();

        // Waits at most five seconds and returns null if no request arrived.
        RecordedRequest options = server.takeRequest(5, TimeUnit.SECONDS);
        server.shutdown();
        assertEquals("OPTIONS http://exchange.example.com/Microsoft-Server-ActiveSync HTTP/1.1", options.getRequestLine());
        assertEquals("Basic " + Base64.getEncoder().encodeToString("ann@example.com:secret".getBytes("UTF-8")),
                options.getHeader("Authorization"));
    }
}
