/*
 * Tests Gmail API requests against a local HttpServer bound to a loopback port that the OS
 * chooses. The server records each request it receives as one line in seen. It answers with a 404
 * JSON error for any path containing "gone" and with a fixed thread JSON otherwise. Each test
 * builds a ThreadRequest through a GmailService pointed at that server, then checks the recorded
 * line and either the parsed model or the error, both when thrown by execute and when passed to a
 * batch callback. A last test checks that closing a JsonWriterFactory writer closes the stream
 * beneath it.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Gmail API requests: URL and JSON body out, typed model back, errors to the caller or the batch callback. */
@RunWith(RobolectricTestRunner.class)
public class GmailApiRequestTest {
    /**
     * Created anew before each test and stopped after it, so seen.get(0) is always that test's
     * first request.
     */
    private HttpServer server;
    private final List<String> seen = new ArrayList<>();
    private GmailService gmail;

    /** A call the way GmailClient makes one: path parameters through addParameter. */
    static final class ThreadRequest extends StandardQueryRequest<GmailThread> {
        /**
         * GmailThread.class is the model the JSON reply is parsed into, and null content means the
         * request sends no body.
         */
        ThreadRequest(GmailService service, String method, String template, Object content) {
            super(service, method, template, content, GmailThread.class);
        }
    }

    @Before
    public void startServer() throws IOException {
        // Port 0 makes the OS pick a free port, and a backlog of 0 means the system default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            try (InputStream in = exchange.getRequestBody()) {
                // The body is read in full before anything is recorded, so the line includes it.
                in.transferTo(body);
            }
            // Format is "METHOD rawPath?rawQuery Content-Type body". A missing query or
            // Content-Type header prints as "null", which is why the GET check expects "?null null
            // ".
            seen.add(exchange.getRequestMethod() + " " + exchange.getRequestURI().getRawPath() + "?"
                    + exchange.getRequestURI().getRawQuery() + " " + exchange.getRequestHeaders().getFirst("Content-Type")
                    + " " + body.toString("UTF-8"));
            boolean missing = exchange.getRequestURI().getRawPath().contains("gone");
            // historyId and internalDate arrive as JSON strings so the test can check conversion
            // to BigInteger and Long, and "extra" is a field no model declares.
            byte[] reply = (missing ? "{\"error\":{\"code\":404,\"message\":\"Requested entity was not found.\"}}"
                    : "{\"id\":\"t 1\",\"historyId\":\"1234567890123\",\"extra\":true,\"messages\":[{\"id\":\"m1\","
                    + "\"labelIds\":[\"INBOX\"],\"internalDate\":\"1700000000000\",\"payload\":{\"mimeType\":\"text/plain\","
                    + "\"headers\":[{\"name\":\"Subject\",\"value\":\"Hi\"}],\"body\":{\"size\":2,\"data\":\"aGk\"}}}]}")
                    .getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().add("Content-Type", "application/json; charset=UTF-8");
            // The length is known in advance, so the reply goes out with a fixed Content-Length.
            exchange.sendResponseHeaders(missing ? 404 : 200, reply.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(reply);
            }
        });
        server.start();
        // The expected paths show the service putting "gmail/v1/users/" between this root and the
        // request's template.
        gmail = new GmailService("http://127.0.0.1:" + server.getAddress().getPort() + "/", new JsonWriterFactory());
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    @Test
    public void modifyThreadLabelsSendsEncodedUrlAndJsonAndParsesTheThread() throws IOException {
        ModifyLabelsRequest labels = new ModifyLabelsRequest()
                .setAddLabelIds(Collections.singletonList("STARRED"))
                .setRemoveLabelIds(Collections.singletonList("UNREAD"));
        // userId and id fill the template's braces, while q and labelIds match no placeholder and
        // go to the query string. The list gives one labelIds pair per element, and setFields adds
        // a fields pair.
        StandardQueryRequest<GmailThread> request = new ThreadRequest(gmail, "POST", "{userId}/threads/{id}/modify", labels)
                .setFields("id,messages")
                .addParameter("userId", "me")
                .addParameter("id", "t 1")
                .addParameter("q", "in:inbox is:unread")
                .addParameter("labelIds", Arrays.asList("A", "B"));

        GmailThread thread = request.execute();

        // The space in id "t 1" is percent-encoded as %20 in the path, but in the query the space
        // becomes "+", ":" becomes %3A and "," becomes %2C. The query order is fields, q,
        // labelIds.
        assertEquals("POST /gmail/v1/users/me/threads/t%201/modify?fields=id%2Cmessages&q=in%3Ainbox+is%3Aunread"
                + "&labelIds=A&labelIds=B application/json; charset=UTF-8 "
                + "{\"addLabelIds\":[\"STARRED\"],\"removeLabelIds\":[\"UNREAD\"]}", seen.get(0));
        assertEquals("t 1", thread.getId());
        assertEquals(new BigInteger("1234567890123"), thread.getHistoryId());
        // The unknown "extra" field is kept on the model and can be read through get.
        assertEquals(Boolean.TRUE, thread.get("extra"));
        MailMessage message = thread.getMessages().get(0);
        assertEquals(Long.valueOf(1700000000000L), message.getInternalDate());
        assertEquals(Collections.singletonList("INBOX"), message.getLabelIds());
        assertEquals("Hi", message.getPayload().getHeaders().get(0).getValue());
        // Body data stays the string the server sent and is not decoded.
        assertEquals("aGk", message.getPayload().getBody().getData());
    }

    @Test
    public void refusedRequestThrowsWithTheErrorAndGoesToTheBatchFailureCallback() throws IOException {
        try {
            new ThreadRequest(gmail, "GET", "{userId}/threads/{id}", null).addParameter("userId", "me")
                    .addParameter("id", "gone").execute();
            // Reached only if execute returned normally.
            throw new AssertionError("no exception");
        } catch (ServiceException e) {
            // The exception carries the parsed "error" object: its code and message.
            assertEquals(404, e.getBody().getStatusCode());
            assertEquals("Requested entity was not found.", e.getBody().getMessage());
        }
        // A GET with no content sends neither a query string nor a Content-Type, and its body is
        // empty.
        assertEquals("GET /gmail/v1/users/me/threads/gone?null null ", seen.get(0));

        final List<String> results = new ArrayList<>();
        // Used as a batch: enqueue adds to it, and execute runs every queued request and then
        // leaves it empty.
        Headers batch = new Headers();
        for (String id : new String[] {"t1", "gone"}) {
            ApiRequest<GmailThread> request = new ThreadRequest(gmail, "GET", "{userId}/threads/{id}", null)
                    .addParameter("userId", "me").addParameter("id", id);
            // onSuccess receives parsed replies with their headers and writeBody receives error
            // replies, so results follows enqueue order.
            request.enqueue(batch, new AbstractMessageWriter<GmailThread>() {
                @Override
                public void onSuccess(GmailThread thread, ResponseHeaders headers) {
                    results.add("ok " + thread.getId() + " " + headers.getContentType());
                }

                @Override
                public void writeBody(MessageBody body, ResponseHeaders headers) {
                    results.add("failed " + body.getStatusCode() + " " + body.getMessage());
                }
            });
        }
        batch.execute();
        // "t1" still reads back as "t 1" because the server sends the same fixed thread for every
        // path without "gone".
        assertEquals(Arrays.asList("ok t 1 application/json; charset=UTF-8",
                "failed 404 Requested entity was not found."), results);
        assertEquals(0, batch.size());
        // A request that has never been executed has no response headers.
        assertNull(new ThreadRequest(gmail, "GET", "x", null).getLastResponseHeaders());
    }

    @Test
    public void closingTheJsonWriterClosesItsStream() throws IOException {
        // An array so the anonymous stream subclass can set the flag.
        boolean[] closed = {false};
        ByteArrayOutputStream out = new ByteArrayOutputStream() {
            @Override
            public void close() {
                closed[0] = true;
            }
        };
        JsonValueWriter writer = new JsonWriterFactory().createWriter(out, StandardCharsets.UTF_8);
        writer.write(Collections.singletonMap("a", 1));
        writer.close();
        // The stream's text shows what was written, and the flag shows close reached the stream
        // itself.
        assertEquals("{\"a\":1} true", out + " " + closed[0]);
    }
}
