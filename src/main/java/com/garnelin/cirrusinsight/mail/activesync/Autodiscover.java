package com.garnelin.cirrusinsight.mail.activesync;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Base64;
import android.util.Xml;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import unnamed.CrashReporter;
import unnamed.DnsLookup;
import unnamed.DnsLookupException;
import unnamed.DnsRecord;
import unnamed.MxRecord;
import unnamed.SrvRecord;

/**
 * Autodiscover client implementation
 */
public class Autodiscover {

    /**
     * Request data derived from the current email address.
     */
    private String mDomain;
    private String mRequest;
    private String mAuth;

    /**
     * User's email address and credentials.
     */
    private String mEmail;
    private String mPassword;

    /**
     * Steps of the autodiscovery process; the current step determines the next action to take.
     * STEP_FAIL ends the process.
     */
    private static final int STEP_INITIAL = 0;
    private static final int STEP_SECOND = 1;
    private static final int STEP_GET_REDIRECT = 2;
    private static final int STEP_DNS_QUERY = 3;
    private static final int STEP_FOLLOW_REDIRECT = 4;
    private static final int STEP_FAIL = 5;

    private static final String TAG = "Autodiscover";

    /**
     * Callback used to relay autodiscovery events.  onAutodiscoverFinish is invoked uppon
     * completion of the autodiscovery.
     */
    public interface Callback {

        /**
         * Indicates completion with the Autodiscover, executing the handler method with the user's
         * given email, as well as the logon name, if provided, and the endhost to
         * which the ActiveSync client should then communicate with.
         */
        void onAutodiscoverFinish(boolean success, String email, String logonName,
            String endHostUrl);

    }

    private Callback mCallback;

    private Handler mHandler;

    private static final int TIMEOUT_CONNECTION = 30000;
    private static final int TIMEOUT_SOCKET = 30000;
    private static final int MAX_REDIRECTION_COUNT = 10;

    private static final String[] URL_FORMATS = {
        "https://%s/autodiscover/autodiscover.xml",
        "https://autodiscover.%s/autodiscover/autodiscover.xml",
        "http://autodiscover.%s/autodiscover/autodiscover.xml",
        "_autodiscover._tcp.%s"
    };

    private static final String REQUEST_BODY =
        "<?xml version=\"1.0\" encoding=\"utf-8\"?>" +
            "<Autodiscover " +
            "xmlns=\"http://schemas.microsoft.com/exchange/autodiscover/mobilesync/requestschema/2006\">" +
            "<Request>" +
            "<EMailAddress>%s</EMailAddress>" +
            "<AcceptableResponseSchema>" +
            "http://schemas.microsoft.com/exchange/autodiscover/mobilesync/responseschema/2006" +
            "</AcceptableResponseSchema>" +
            "</Request>" +
            "</Autodiscover>";

    public Autodiscover(String email, String password, Callback callback) {

        // verify and set
        if (callback == null) {
            throw new IllegalArgumentException(
                "An Autodiscover.Callback instance must be provided.");
        }
        mCallback = callback;

        // initialize credentials
        mPassword = password;
        mEmail = email;

        // handle callback on the constructing thread
        mHandler = new Handler() {
            @Override
            public void handleMessage(Message m) {
                Bundle data = m.getData();
                if (data.getBoolean("extraFound")) {
                    mCallback.onAutodiscoverFinish(true, mEmail,
                        data.getString("extraName"),
                        data.getString("extraEndhost"));
                } else {
                    mCallback.onAutodiscoverFinish(false, mEmail, null, null);
                }
                mHandler = null; // retire handler
            }
        };

        // initialize request and auth data
        initialize(email);
    }

    /**
     * Initialize credentials and request data
     */
    private void initialize(String email) {
        // obtain the domain from the user's email
        mDomain = email.substring(email.indexOf("@") + 1);

        // construct request
        mRequest = String.format(REQUEST_BODY, email);

        // construct basic auth data
        mAuth = "Basic " + getAuthorization(email, mPassword);
    }

    /**
     * Starts the autodiscovery process.
     */
    public void start() {

        log("starting autodiscover");

        new Thread(new Runnable() {
            @Override
            public void run() {
                if (isGoogleAppsAccount(mDomain) == true) {
                    Bundle b = new Bundle();
                    b.putBoolean("extraFound", true);
                    b.putString("extraEndhost", "m.google.com");
                    Message m = mHandler.obtainMessage();
                    m.setData(b);
                    mHandler.sendMessage(m);
                    return;
                } else {
                    attemptDiscovery();
                }
            }
        }).start();
    }

    /**
     * Attempts to discover the proper Exchange endhost the client should communicate with.
     * The autodiscovery sequence is as follows: (NOTE: this method is run on a secondary thread)
     *
     * First - call<br>
     *     <code>https://mydomain.example/autodiscover/autodiscover.xml</code><br>
     * Second - call<br>
     *     <code>https://autodiscover.mydomain.example/autodiscover/autodiscover.xml</code><br>
     * Get Redirect - call<br>
     *     <code>http://autodiscover.mydomain.example/autodiscover/autodiscover.xml</code><br>
     * DNS Query - call<br>
     *     <code>DNS SRV _autodiscover._tcp.mydomain.example</code><br>
     * Follow Redirect - call redirect<br>
     */
    private void attemptDiscovery() {

        // storage for autodiscovery response data
        URL nextUrl = null;
        String discoveredLogonName = null;
        String discoveredEndhostUrl = null;

        // track redirect count
        int count = 0;

        // the default step/stage is initial
        int next = STEP_INITIAL;

        // flag to track result
        boolean success = false;

        // loop for max number of redirects
        while (count < MAX_REDIRECTION_COUNT && success == false) {

            log("  step: " + next + ", count: " + count);

            // abort on failure
            if (next == STEP_FAIL) {
                break;
            }

            switch (next) {
                // return redirect URL
                case STEP_FOLLOW_REDIRECT: {
                    // loop
                    break;
                }
                // build the request URL for the current step
                case STEP_INITIAL:
                case STEP_SECOND:
                case STEP_GET_REDIRECT: {
                    nextUrl = getRequestUrl(next, mDomain);
                    break;
                }
                // perform DNS query
                case STEP_DNS_QUERY: {
                    nextUrl = getUrl(attemptDnsQuery(mDomain), true);
                    break;
                }
            }

            // continue processing over otherwise termination criteria
            log("    url: " + nextUrl);

            // exit on failure
            if (nextUrl == null) {
                next = STEP_FAIL;
                continue;
            }

            // the URL found by the DNS query is requested as a redirect
            if (next == STEP_DNS_QUERY) {
                next = STEP_FOLLOW_REDIRECT;
                continue;
            }

            // obtain connection to http service
            HttpURLConnection connection = (HttpURLConnection) getURLConnection(nextUrl);

            // attempt execution
            try {
                int responseCode;
                switch (next) {
                    case STEP_GET_REDIRECT: {
                        responseCode = connection.getResponseCode();
                        log("    code:" + responseCode);
                        if (responseCode == 302) {
                            nextUrl = getHeaderRedirectUrl(connection);
                            if (nextUrl != null) {
                                initialize(mEmail);
                                next = STEP_FOLLOW_REDIRECT;
                                count++;
                            } else {
                                next = STEP_DNS_QUERY;
                            }
                        } else {
                            next = STEP_DNS_QUERY;
                        }
                        break;
                    }
                    default: {
                        // update the connection with the generated request data
                        connection.setDoOutput(true);
                        connection.setRequestProperty("Content-Type", "text/xml");
                        connection.setRequestProperty("Authorization", mAuth);
                        connection.setFixedLengthStreamingMode(mRequest.getBytes().length);
                        connection.setInstanceFollowRedirects(false);

                        // send the request
                        OutputStream out = connection.getOutputStream();
                        BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(out));
                        writer.write(mRequest);
                        writer.close();

                        // establish connection and collect status
                        responseCode = connection.getResponseCode();
                        log("    code: " + responseCode);
                        switch (responseCode / 100) {
                            // 200, success, handle XML
                            case 2: {
                                AutodiscoverXmlParser parser = new AutodiscoverXmlParser();
                                try {
                                    parser.parse(connection.getInputStream());
                                } catch (XmlPullParserException e) {
                                    e.printStackTrace();
                                    next = STEP_FAIL;
                                    break;
                                }
                                switch (parser.result) {
                                    case AutodiscoverXmlParser.RESULT_ENDPOINT: {
                                        // system provided endpoint, can safely stop
                                        nextUrl = new URL(parser.endpoint);
                                        success = true;
                                        discoveredEndhostUrl = nextUrl.getHost();
                                        discoveredLogonName = parser.name;
                                        break;
                                    }
                                    case AutodiscoverXmlParser.RESULT_EMAIL: {
                                        // restart autodiscovery process with the given email
                                        initialize(parser.email);
                                        count++;
                                        next = STEP_INITIAL;
                                        break;
                                    }
                                    case AutodiscoverXmlParser.RESULT_ERROR: {
                                        // error response, stop
                                        next = STEP_FAIL;
                                        break;
                                    }
                                }
                                break;
                            }
                            // 300's redirect, follow the Location header
                            case 3: {
                                nextUrl = getHeaderRedirectUrl(connection);
                                log("    url: " + nextUrl);
                                if (nextUrl != null) {
                                    next = STEP_FOLLOW_REDIRECT;
                                    count++;
                                } else {
                                    next = STEP_FAIL;
                                }
                                break;
                            }
                            // authentication error
                            // OR invalid
                            case 4: {
                                next = (next == STEP_FOLLOW_REDIRECT) ? STEP_FAIL : next + 1;
                                break;
                            }
                            // other status codes also advance the step
                            default: {
                                next = (next == STEP_FOLLOW_REDIRECT) ? STEP_FAIL : next + 1;
                                break;
                            }
                        }
                    }
                }
            } catch (IOException e) {
                // advance state one step OR terminate if already attempted first,
                // second, redirect and previous two steps have failed.
                e.printStackTrace();
                if (next == STEP_FOLLOW_REDIRECT) {
                    next = STEP_FAIL;
                } else {
                    next++;
                }
            }

            // cleanup
            connection.disconnect();
        }
        
        log("finished autodiscover");

        // prepare result data
        Bundle b = new Bundle();
        b.putBoolean("extraFound", success);
        b.putString("extraName", discoveredLogonName);
        b.putString("extraEndhost", discoveredEndhostUrl);

        // set result
        Message m = mHandler.obtainMessage();
        m.setData(b);
        mHandler.sendMessage(m);
    }

    /**
     * Attempt a DNS query against the named service pointed to by domain.
     */
    private String attemptDnsQuery(String domain) {

        log("attemptDnsQuery");

        // construct service name
        String serviceName = String.format(URL_FORMATS[STEP_DNS_QUERY], domain);

        // execute
        try {
            // 33: SRV record type
            DnsRecord[] records = new DnsLookup(serviceName, 33).lookup();
            if (records != null) {
                // The record's host and port take the place of the domain in the first URL's form.
                SrvRecord record = (SrvRecord) records[0];
                return String.format(URL_FORMATS[STEP_INITIAL],
                        record.getTarget().toNameString(true) + ":" + record.getPort());
            }
        } catch (DnsLookupException e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Function which encodes argument as a basic authorization header
     */
    private static String getAuthorization(String email, String password) {
        return Base64.encodeToString((email + ":" + password).getBytes(), Base64.NO_WRAP);
    }

    /**
     * Function which obtains the location header data from the given connection
     */
    private static URL getHeaderRedirectUrl(HttpURLConnection conn) {
        return conn == null ? null : getUrl(conn.getHeaderField("Location"), true);
    }

    /**
     * Function which builds the <code>URL</code> object from the autodiscover URL and the user's
     * domain
     */
    private static URL getRequestUrl(int next, String domain) {
        return getUrl(String.format(URL_FORMATS[next], domain), false);
    }

    /**
     * URLConnection factory which adds common boilerplate to HttpURLConnection construction
     */
    private static URLConnection getURLConnection(URL url) {
        try {
            URLConnection conn = url.openConnection();
            conn.setConnectTimeout(TIMEOUT_CONNECTION);
            conn.setReadTimeout(TIMEOUT_SOCKET);
            return conn;
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Function which constructs a URL from the given input string.  If flag is set to true, will
     * validate that the protocol used is HTTPS!
     */
    private static URL getUrl(String urlString, boolean validate) {
        URL url;
        try {
            // build url object
            if (urlString != null) {
                url = new URL(urlString);
                if (validate && !url.getProtocol().equals("https")) {
                    return null;
                }
                return url;
            } else {
                return null;
            }
        } catch (MalformedURLException e) {
            e.printStackTrace();
            CrashReporter.logException(e);
            return null;
        }
    }

    /**
     * Attempts to determine whether the user is using Google's Gmail service, in which case we
     * route immediately to m.google.com.
     */
    private boolean isGoogleAppsAccount(String domain) {

        boolean googleAppsAccount = false;

        try {
            // 15: MX record type
            DnsRecord[] mxRecords = new DnsLookup(domain, 15).lookup();
            if (mxRecords != null) {
                for (DnsRecord record : mxRecords) {
                    if (((MxRecord) record).getExchange().toString().matches("^.*(GOOGLE|google).*$")) {
                        googleAppsAccount = true;
                        break;
                    }
                }
            }
        } catch (DnsLookupException e) {
            e.printStackTrace();
        }

        log("isGoogleAppsAccount: " + googleAppsAccount);

        return googleAppsAccount;
    }

    /**
     * Rudimentary xml pull parser used to extract autodiscover endhost data from the XML
     * returned by the server.
     */
    private static class AutodiscoverXmlParser {

        // obtained values
        private String name = null;
        private String endpoint = null;
        private String email = null;
        private int result = 0;
        private static final int RESULT_ERROR = 0;
        private static final int RESULT_ENDPOINT = 1;
        private static final int RESULT_EMAIL = 2;

        private void read(XmlPullParser parser) throws XmlPullParserException, IOException {
            parser.require(XmlPullParser.START_TAG, null, "Autodiscover");
            while (parser.next() != XmlPullParser.END_DOCUMENT) {
                if (parser.getEventType() != XmlPullParser.START_TAG) {
                    continue;
                }
                String name = parser.getName();
                if (name.equals("DisplayName")) {
                    this.name = readText(parser);
                } else if (name.equals("Settings")) {
                    readSettings(parser);
                } else if (name.equals("Redirect")) {
                    email = readText(parser);
                    result = RESULT_EMAIL;
                } else if (name.equals("Error")) {
                    result = RESULT_ERROR;
                    break;
                }
            }
        }

        private void readSettings(XmlPullParser parser) throws XmlPullParserException, IOException {
            parser.require(XmlPullParser.START_TAG, null, "Settings");
            while (parser.next() != XmlPullParser.END_TAG) {
                if (parser.getEventType() != XmlPullParser.START_TAG) {
                    continue;
                }
                String name = parser.getName();
                if (name.equals("Server")) {
                    readServer(parser);
                }
            }
            parser.require(XmlPullParser.END_TAG, null, "Settings");
        }

        private void readServer(XmlPullParser parser) throws XmlPullParserException, IOException {
            parser.require(XmlPullParser.START_TAG, null, "Server");
            String type = "";
            String url = null;
            while (parser.next() != XmlPullParser.END_TAG) {
                if (parser.getEventType() != XmlPullParser.START_TAG) {
                    continue;
                }
                String name = parser.getName();
                if (name.equals("Type")) {
                    type = readText(parser);
                } else if (name.equals("Url")) {
                    url = readText(parser);
                } else {
                    skip(parser);
                }
            }
            if (type.equals("MobileSync")) {
                result = RESULT_ENDPOINT;
                endpoint = url;
            }
            parser.require(XmlPullParser.END_TAG, null, "Server");
        }

        private static String readText(XmlPullParser parser)
            throws IOException, XmlPullParserException {
            String result = "";
            if (parser.next() == XmlPullParser.TEXT) {
                result = parser.getText();
                parser.nextTag();
            }
            return result;
        }

        private static void skip(XmlPullParser parser) throws XmlPullParserException, IOException {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                throw new IllegalStateException();
            }
            int depth = 1;
            while (depth != 0) {
                switch (parser.next()) {
                    case XmlPullParser.END_TAG:
                        depth--;
                        break;
                    case XmlPullParser.START_TAG:
                        depth++;
                        break;
                }
            }
        }

        public void parse(InputStream inputStream) throws XmlPullParserException, IOException {
            try {
                XmlPullParser parser = Xml.newPullParser();
                parser.setInput(inputStream, null);
                parser.nextTag();
                read(parser);
                inputStream.close();
            } finally {
                inputStream.close();
            }
        }
    }

    private static void log(String message) {
    }
}
