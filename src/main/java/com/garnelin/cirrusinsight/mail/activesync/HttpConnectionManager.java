package com.garnelin.cirrusinsight.mail.activesync;

import android.net.Uri;
import android.os.Build;
import android.util.Base64;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.HashMap;
import java.util.Map;

/**
 * Performs the HTTP requests of the Exchange ActiveSync protocol.
 */
public class HttpConnectionManager {

	private static final String TAG = HttpConnectionManager.class.getSimpleName();

	private static final String AUTHORIZATION_HEADER = "Authorization";
	private static final String BASIC_PREFIX = "Basic ";
	private static final String COMMAND = "Cmd";
	private static final String CONTENT_LENGTH_HEADER = "Content-Length";
	private static final String CONTENT_TYPE_HEADER = "Content-Type";
	private static final String DEFAULT_PROTOCOL_VERSION = "14.1";
	private static final String DEVICE_ID = "DeviceId";
	private static final String DEVICE_TYPE = "DeviceType";
	public static final int ERROR_IO_FAILURE = 1000;
	public static final int ERROR_UNKNOWN_HOST = 1001;
	public static final String KEY_PROTOCOL_COMMANDS = "ProtocolCommands";
	public static final String KEY_PROTOCOL_VERSIONS = "ProtocolVersions";
	private static final String POLICY_KEY_HEADER = "X-MS-PolicyKey";
	private static final String PROTOCOL_COMMANDS_HEADER = "MS-ASProtocolCommands";
	private static final String PROTOCOL_VERSIONS_HEADER = "MS-ASProtocolVersions";
	private static final String PROTOCOL_VERSION_HEADER = "MS-ASProtocolVersion";
	/**
	 * Both timeouts are in milliseconds, so 30 seconds each.
	 */
	private static final int TIMEOUT_CONNECTION = 30000;
	private static final int TIMEOUT_SOCKET = 30000;
	private static final String USER = "User";
	private static final String USER_AGENT_HEADER = "User-Agent";

	private String mAuthorization;
	private byte[] mContentData;
	private String mDeviceId;
	private HttpURLConnection mHttpConnection;
	private OnHttpResponseListener mListener;
	private String mServer;
	private boolean mUseSsl;
	private String mUserName;

	public interface OnHttpResponseListener {
		/**
		 * Called when a response is received.
		 * @param operationId  An identifier associated with the operation.
		 * @param statusCode  The HTTP status code.
		 * @param contentType  The HTTP content type.
		 * @param data  The HTTP content data.
		 * @param size  The size of the content data.
		 */
		void onResponseReceived(int operationId, int statusCode,
				String contentType, byte[] data, long size);
		/**
		 * Called when an error occurs.
		 * @param operationId  An identifier associated with the operation.
		 * @param statusCode  The HTTP status code.
		 * @param errorType  An error code that indicates the type of error.
		 */
		void onError(int operationId, int statusCode, int errorType);
	}

	/**
	 * Reads from the input stream of an HttpUrlConnection and returns the response
	 * as a byte array.
	 * @param in  The input stream that is read from.
	 * @return  The response as a byte array.
	 * @throws IOException  If reading from the stream fails.
	 */
	private byte[] readResponse(InputStream in) throws IOException {
		byte[] data = new byte[1024];
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		BufferedInputStream bis = new BufferedInputStream(in);
		int bytesRead = 0;
		try {
			// Reads 1024-byte chunks until end of stream; the stream is closed even when a read
			// throws.
			while ((bytesRead = bis.read(data, 0, data.length)) != -1) {
				out.write(data, 0, bytesRead);
			}
			out.flush();
		} finally {
			bis.close();
		}
		return out.toByteArray();
	}


	/**
	 * Sets the content sent with the next request, along with its content
	 * type and length headers.
	 * @param data  The content data.
	 * @param dataSize  The number of bytes of the content data to send.
	 * @param contentType  The content type.
	 */
	public void addContent(byte[] data, long dataSize, String contentType) {

		// Copies the first dataSize bytes of data, so dataSize must not exceed data.length and
		// must fit in an int. The copy stays in mContentData and is written again by every later
		// performHttpRequest until addContent replaces it.
		mContentData = new byte[(int)dataSize];
		for (int i = 0; i < dataSize; i++) {
			mContentData[i] = data[i];
		}

		// Request headers are set on the connection from setupHttpConnection, so call this after
		// that and before performHttpRequest; a null mHttpConnection throws here.
		mHttpConnection.setRequestProperty(CONTENT_TYPE_HEADER, contentType);
		mHttpConnection.setRequestProperty(CONTENT_LENGTH_HEADER,
				Long.toString(dataSize));
	}


	/**
	 * Returns a basic authorization string used in the header of an HTTP request.
	 * @param username  The username used to create the authorization string.
	 * @param password  The password used to create the authorization string.
	 * @return  A basic authorization string if a username and password is provided,
	 *          an empty string otherwise.
	 */
	public String getAuthorization(String username, String password) {
		StringBuilder sb = new StringBuilder();
		if (username != null && password != null) {
			String userPassword = String.format("%s:%s", username, password);
			try {
				String encodedStr = Base64.encodeToString(userPassword.getBytes("UTF-8"),
						Base64.NO_WRAP);
				sb.append(BASIC_PREFIX);
				sb.append(encodedStr);
			} catch (UnsupportedEncodingException e) {
				Log.w(TAG, "unable to perform base64 encoding");
			}
		}
		return sb.toString();
	}


	/**
	 * Returns the server name.
	 * @return  The server name.
	 */
	public String getServer() {
		return mServer;
	}


	/**
	 * Returns the URL used for an HTTP request.
	 * <p>One or more parameters can be provided. If a parameter does not match
	 * the required parameter format then it will not be included. The first
	 * parameter must be the command name. Each parameter is separated by the
	 * '&' symbol. The command and parameters must follow the format defined by
	 * the Exchange ActiveSync protocol. The 'User' parameter is appended if a
	 * user name is set; the 'DeviceId' and 'DeviceType' parameters are always
	 * appended.
	 * <p>Example:<p><code>FolderSync&SyncKey=0</code><p>The resulting URL would
	 * be similar to the following:<p><code>https://<server>/Microsoft-Server-ActiveSync?Cmd=FolderSync&SyncKey=0&User=jdoe&DeviceId=1234abc&DeviceType=Android</code>.
	 * @param params  The URL parameters.
	 * @return  URL the URL for the request, or null if it could not be built.
	 */
	public URL getUrl(String params) {
		URL url = null;

		Uri.Builder cmdBuilder = new Uri.Builder();
		cmdBuilder.scheme((mUseSsl ? "https" : "http"));
		cmdBuilder.authority(mServer);
		cmdBuilder.path("Microsoft-Server-ActiveSync");

		// With null params the URL has only the scheme, server and path, with no query at all;
		// performHttpOptionsRequest relies on this.
		if (params != null) {
			// For "FolderSync&SyncKey=0" this gives Cmd=FolderSync and SyncKey=0. A part without
			// '=' or with more than one '=', such as "a=b=c", does not split into two pieces and
			// is dropped.
			String[] cmdParams = params.split("&");
			cmdBuilder.appendQueryParameter(COMMAND, cmdParams[0]);

			for (int i = 1; i < cmdParams.length; i++) {
				String[] param = cmdParams[i].split("=");
				if (param.length == 2) {
					cmdBuilder.appendQueryParameter(param[0].trim(), param[1].trim());
				}
			}

			if (mUserName != null) {
				cmdBuilder.appendQueryParameter(USER, mUserName);
			}
			cmdBuilder.appendQueryParameter(DEVICE_ID, mDeviceId);
			cmdBuilder.appendQueryParameter(DEVICE_TYPE, "Android");
		}

		try {
			String uri = cmdBuilder.build().toString();
			// Goes through java.net.URI to turn the built string into a URL; either exception
			// makes this method return null.
			url = new URI(uri).toURL();
		} catch (URISyntaxException e) {
			e.printStackTrace();
		} catch (MalformedURLException e) {
			e.printStackTrace();
		}
		return url;
	}


	/**
	 * Sends an HTTP OPTIONS request to the server.
	 * @return  The protocol versions and commands reported by the server, or
	 *          null if the request did not succeed.
	 */
	public Map<String, String> performHttpOptionsRequest() {
		HashMap<String, String> data = null;
		// Uses its own connection, not mHttpConnection, so it needs no setupHttpConnection first.
		URL url = getUrl(null);
		if (url != null) {
			HttpURLConnection connection = null;
			try {
				connection = (HttpURLConnection)url.openConnection();
				connection.setDoInput(true);
				connection.setRequestMethod("OPTIONS");
				connection.setConnectTimeout(TIMEOUT_CONNECTION);
				connection.setReadTimeout(TIMEOUT_SOCKET);

				if (mAuthorization != null) {
					connection.setRequestProperty(AUTHORIZATION_HEADER,
							mAuthorization);
				}

				int statusCode = connection.getResponseCode();
				// The map is created only on 200. The values are null when the server leaves out a
				// header.
				if (statusCode == HttpURLConnection.HTTP_OK) {
					data = new HashMap<String, String>();
					String protocolVersions = connection.getHeaderField(PROTOCOL_VERSIONS_HEADER);
					data.put(KEY_PROTOCOL_VERSIONS, protocolVersions);
					Log.i(TAG, "protocolVersions: " + protocolVersions);
					String protocolCommands = connection.getHeaderField(PROTOCOL_COMMANDS_HEADER);
					data.put(KEY_PROTOCOL_COMMANDS, protocolCommands);
					Log.i(TAG, "protocolCommands: " + protocolCommands);
				} else {
					Log.w(TAG, "error: " + statusCode);
				}
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				if (connection != null) {
					try {
						connection.disconnect();
					} catch (Exception e) {
						Log.e(TAG, "unable to disconnect HTTP connection");
					}
				}
			}
		}
		return data;
	}


	/**
	 * Sends the prepared request and reports the result to the listener.
	 * @param operationId  The identifier passed with a received response.
	 * @param errorReportId  The identifier passed with an error.
	 * @return  The HTTP status code.
	 */
	public int performHttpRequest(int operationId, int errorReportId) {
		// Returned as 400 when no connection is prepared, and passed to onError as 400 when an
		// IOException occurs before a status code is read.
		int httpStatusCode = HttpURLConnection.HTTP_BAD_REQUEST;
		if (mHttpConnection != null) {

			try {
				// Opening the output stream connects, so every header must already be set. A POST
				// with no content still goes out, with an empty body.
				DataOutputStream dos = new DataOutputStream(mHttpConnection.getOutputStream());
				if (mContentData != null) {
					dos.write(mContentData);
				}
				dos.flush();
				dos.close();

				httpStatusCode = mHttpConnection.getResponseCode();
				Log.d(TAG, "httpStatusCode = " + httpStatusCode);
				if (httpStatusCode == HttpURLConnection.HTTP_OK) {
					String contentType = mHttpConnection.getContentType();
					byte[] responseData = readResponse(mHttpConnection.getInputStream());
					if (mListener != null) {
						mListener.onResponseReceived(operationId, httpStatusCode,
								contentType, responseData, responseData.length);
					}
				} else if (httpStatusCode == 449) {
					if (mListener != null) {
						mListener.onResponseReceived(operationId, httpStatusCode,
								null, null, 0);
					}					
				} else {
					// Every status other than 200 and 449 becomes onError with errorType 0.
					if (mListener != null) {
						mListener.onError(errorReportId, httpStatusCode, 0);
					}
				}
			} catch (IOException e) {
				int errorCode = ERROR_IO_FAILURE;
				if ((e instanceof UnknownHostException)) {
					errorCode = ERROR_UNKNOWN_HOST;
				} else {
					e.printStackTrace();
				}
				if (mListener != null) {
					mListener.onError(errorReportId, httpStatusCode, errorCode);
				}
			} finally {
				// The connection is disconnected but not cleared, so each request needs a fresh
				// setupHttpConnection first.
				if (mHttpConnection != null) {
					try {
						mHttpConnection.disconnect();
					} catch (Exception e) {
						Log.e(TAG, "unable to disconnect HTTP connection");
					}
				}
			}
		}
		return httpStatusCode;
	}


	/**
	 * Sets the authorization used for HTTP requests.
	 * @param userName  The username used for the authorization.
	 * @param password  The password used for the authorization.
	 */
	public void setAuthorization(String userName, String password) {
		mUserName = userName;
		// getAuthorization returns "" rather than null when either value is null, so after this
		// call the null checks on mAuthorization always pass.
		mAuthorization = getAuthorization(userName, password);
	}


	/**
	 * Sets the device Id.
	 * @param deviceId  The device Id.
	 */
	public void setDeviceId(String deviceId) {
		mDeviceId = deviceId;
	}


	/**
	 * Sets the response listener.
	 * @param listener  The HTTP response listener.
	 */
	public void setOnHttpResponseListener(OnHttpResponseListener listener) {
		mListener = listener;
	}


	/**
	 * Sets the policy key used for HTTP requests.
	 * @param policyKey  The policy key.
	 */
	public void setPolicyKey(String policyKey) {
		// Has no effect before setupHttpConnection, or when the key is null.
		if (mHttpConnection != null && policyKey != null) {
			mHttpConnection.setRequestProperty(POLICY_KEY_HEADER, policyKey);
		}
	}


	/**
	 * Sets the protocol version.
	 * @param protocolVersion  The protocol version.
	 */
	public void setProtocolVersion(String protocolVersion) {
		if (mHttpConnection != null) {
			// A null version sends "14.1".
			if (protocolVersion == null) {
				protocolVersion = DEFAULT_PROTOCOL_VERSION;
			}
			
			mHttpConnection.setRequestProperty(PROTOCOL_VERSION_HEADER, protocolVersion);
		}
	}


	/**
	 * Sets the server.
	 * @param server  The server name.
	 */
	public void setServer(String server) {
		mServer = server;
	}


	/**
	 * Sets whether to use SSL.
	 * @param useSsl  True to use SSL, false otherwise.
	 */
	public void setUseSsl(boolean useSsl) {
		mUseSsl = useSsl;
	}


	/**
	 * Opens a POST connection for the URL built from the specified request
	 * string and sets its timeouts, user agent and authorization.
	 * @param requestStr  The request string.
	 * @return  A boolean indicating whether or not the HTTP connection was set up
	 *          properly.
	 */
	public boolean setupHttpConnection(String requestStr) {
		boolean status = false;
		URL url = getUrl(requestStr);
		if (url != null) {
			try {
				// Replaces any previous connection. If getUrl returns null, the old
				// mHttpConnection is kept.
				mHttpConnection = (HttpURLConnection)url.openConnection();
				mHttpConnection.setDoOutput(true);
				mHttpConnection.setRequestMethod("POST");
				mHttpConnection.setConnectTimeout(TIMEOUT_CONNECTION);
				mHttpConnection.setReadTimeout(TIMEOUT_SOCKET);
				// For release "4.4" this gives "Android/4.4-EAS-2.0".
				String ua = String.format("Android/%s-EAS-2.0", Build.VERSION.RELEASE);
				mHttpConnection.setRequestProperty(USER_AGENT_HEADER, ua);
				if (mAuthorization != null) {
					mHttpConnection.setRequestProperty(AUTHORIZATION_HEADER,
							mAuthorization);
				}
				status = true;
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else {
			Log.e(TAG, "unable to get url for command: " + requestStr);
		}
		return status;
	}
}
