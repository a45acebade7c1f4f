/*
 * Checks CrmResponseReader.readObject, which reads a CRM JSON envelope from a stream and returns a
 * code. The code is 0 for responseData true, 1 for false data, unlisted errors or input that is
 * not JSON, and -1 for object data. Error codes map to 3 to 6. An accountInfo member fills the
 * reader's AccountInfo, and a Snapshot passed to the constructor is filled from object data.
 */
package com.garnelin.cirrusinsight.crm;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.garnelin.cirrusinsight.crm.database.AccountInfo;
import com.garnelin.cirrusinsight.crm.database.Snapshot;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The CRM server's envelope: statusCode before responseData, accountInfo beside it. */
@RunWith(RobolectricTestRunner.class)
public class CrmResponseReaderTest {

    private static int read(CrmResponseReader reader, String json) {
        // Encoded as UTF-8 so the reader receives the same bytes a server response would carry.
        return reader.readObject(new ByteArrayInputStream(json.getBytes(StandardCharsets.UTF_8)));
    }

    @Test
    public void successEnvelopeCarriesAccountInfo() {
        // A null parser means no object is expected to be filled.
        CrmResponseReader reader = new CrmResponseReader(null);
        // exchangeAuths mixes a plain address with an object holding email, and both are read as
        // addresses.
        int result = read(reader, "{\"success\":true,\"statusCode\":200,\"responseData\":true,"
                + "\"accountInfo\":{\"UserId\":\"005A\",\"Username\":\"ann@example.com\","
                + "\"Role\":\"admin\",\"Plan\":\"basic\",\"Status\":\"expired\","
                + "\"exchangeAuths\":[\"a@x.com\",{\"email\":\"b@x.com\"}]}}");
        assertEquals(0, result);
        AccountInfo info = reader.getAccountInfo();
        assertEquals("005A", info.getUserId());
        assertEquals("ann@example.com", info.getUsername());
        // The lowercase role text admin maps to Role.ADMIN.
        assertEquals(AccountInfo.Role.ADMIN, info.getRole());
        assertEquals("basic", info.getPlan());
        assertEquals("expired", info.getStatus());
        assertArrayEquals(new String[] {"a@x.com", "b@x.com"}, info.getExchangeAuths());
    }

    @Test
    public void unchangedDataAndObjectsWithoutParser() {
        // responseData false gives 1, and an accountInfo of false does not change that.
        assertEquals(1, read(new CrmResponseReader(null),
                "{\"success\":true,\"statusCode\":200,\"responseData\":false,\"accountInfo\":false}"));
        assertEquals(-1, read(new CrmResponseReader(null),
                "{\"statusCode\":200,\"responseData\":{\"a\":1}}"));
    }

    @Test
    public void nullAccountInfoLeavesASuccess() {
        // A null accountInfo placed before responseData still leaves the result 0.
        assertEquals(0, read(new CrmResponseReader(null),
                "{\"success\":true,\"statusCode\":200,\"accountInfo\":null,\"responseData\":true}"));
    }

    @Test
    public void aSnapshotWithoutCompanyIsRead() {
        Snapshot snapshot = new Snapshot();
        // Object data gives -1 even when a Snapshot is filled. A null company does not stop the
        // title from being read.
        assertEquals(-1, read(new CrmResponseReader(snapshot), "{\"statusCode\":200,\"responseData\":"
                + "{\"id\":\"003A\",\"company\":null,\"title\":\"Buyer\"}}"));
        assertEquals("Buyer", snapshot.getTitle());
    }

    @Test
    public void errorCodesMapToErrorClasses() {
        // 401 gives 3 for NOT_IN_WHITELIST and 4 for SESSION_EXPIRED, so the error code decides,
        // not the status alone.
        assertEquals(3, read(new CrmResponseReader(null),
                "{\"success\":false,\"statusCode\":401,\"responseData\":{\"errorCode\":\"NOT_IN_WHITELIST\"}}"));
        assertEquals(4, read(new CrmResponseReader(null),
                "{\"statusCode\":401,\"responseData\":{\"errorCode\":\"SESSION_EXPIRED\"}}"));
        // 409 with SFDC_INSTANCE_DOWN gives 5, and 412 with REQUEST_LIMIT_EXCEEDED gives 6.
        assertEquals(5, read(new CrmResponseReader(null),
                "{\"statusCode\":409,\"responseData\":{\"errorCode\":\"SFDC_INSTANCE_DOWN\"}}"));
        assertEquals(6, read(new CrmResponseReader(null),
                "{\"statusCode\":412,\"responseData\":{\"errorCode\":\"REQUEST_LIMIT_EXCEEDED\"}}"));
        // A status without a known error code, and text that is not JSON, both give 1.
        assertEquals(1, read(new CrmResponseReader(null), "{\"statusCode\":406,\"responseData\":{}}"));
        assertEquals(1, read(new CrmResponseReader(null), "not json"));
    }
}
