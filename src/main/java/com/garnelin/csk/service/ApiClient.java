package com.garnelin.csk.service;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HttpsURLConnection;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * ApiClient is a generic REST API request executor. Requests run on a background executor and
 * their results are delivered on the main thread.
 */

public class ApiClient {
  private static final String TAG = "e";

  /**
   * One pool of two threads is shared by every ApiClient, so at most two requests, from any
   * clients, are in flight at once.
   */
  private static final ScheduledExecutorService EXECUTOR =
      Executors.newScheduledThreadPool(2);

  /**
   * Listener callbacks are posted here so that they run on the main thread.
   */
  private static final Handler MAIN_HANDLER = new Handler(Looper.getMainLooper());

  /**
   * When set, e.g. to "https://127.0.0.1:8443" for a stand-in server, it replaces the scheme, host
   * and port of every request URL. Null, the default, sends each URL as built.
   */
  public static volatile String baseUrl;

  /**
   * Volatile because it is written from any thread and read on the executor threads.
   */
  private volatile String accessToken;

  private TokenProvider tokenProvider;

  private RequestFailureListener failureListener;

  /**
   * With nextRetryCount starting at 0, a request may retry while the count is 0 or 1. That is two
   * retries; the third 401 is a failure.
   */
  private int maxRetries = 2;


  /**
   * This interface is used for obtaining a valid access token for a request that failed previously
   * because the current client's credentials are invalid.
   *
   * ApiClient does not contain logic for obtaining a new token or determining if a token is valid.
   * ApiClient assumes that if it receives a response with a 401 status code than the access token
   * used in a prior request is invalid.
   */
  public interface TokenProvider {

    /**
     * This method should return a new request that will fetch a valid access token.
     *
     * @param currentAccessToken Most recent token used in a prior request.
     * @return Request that fetches a new access token.
     */
    ApiRequest refreshRequest(String currentAccessToken);
  }


  /**
   * The ApiRequest processing class should implement this interface so that it
   * can be notified when a particular request fails due to authentication errors.
   */
  public interface RequestFailureListener {

    /**
     * Called when a request fails to authenticate and it cannot be retried.
     *
     * @param request Failed request
     */
    void onAuthFailure(ApiRequest request);
  }


  public int getMaxRetries() {
    return maxRetries;
  }


  /**
   * Request execution is delegated to separate thread.
   *
   * @param request Request to execute
   */
  public void enqueue(ApiRequest request) {
    EXECUTOR.submit(new RequestTask(this, request));
  }


  /**
   * Sets the access token sent as a Bearer authorization header with each request.
   *
   * @param token Access token
   */
  public void setAccessToken(String token) {
    this.accessToken = token;
  }


  public void setFailureListener(RequestFailureListener listener) {
    this.failureListener = listener;
  }

  public void setTokenProvider(TokenProvider requestFactory) {
    this.tokenProvider = requestFactory;
  }


  /**
   * Runs on the caller's thread. Callers post it to the main thread.
   */
  private void notifyFailure(ApiRequest request) {
    if (failureListener != null) {
      failureListener.onAuthFailure(request);
    }
  }


  private static void postToMain(Runnable runnable) {
    MAIN_HANDLER.post(runnable);
  }


  /**
   * Null gives an empty array. A read error returns the bytes read so far. The stream is always
   * closed.
   */
  private static byte[] readAllBytes(InputStream stream) {
    if (stream != null) {
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      try {
        byte[] buffer = new byte[8192];
        for (int read; ((read = stream.read(buffer)) != -1); ) {
          out.write(buffer, 0, read);
        }
      } catch (IOException e) {
        e.printStackTrace();
      } finally {
        try {
          stream.close();
        } catch (IOException e) {
          e.printStackTrace();
        }
      }
      return out.toByteArray();
    }
    return new byte[0];
  }


  /**
   * The refresh request runs first, with the failed request attached as its follow-up. The failed
   * request is re-queued only if the refresh response is delivered as a success.
   */
  private void retryWithToken(String currentToken, ApiRequest failedRequest) {
    if (tokenProvider != null) {
      ApiRequest accessTokenRequest = tokenProvider.refreshRequest(currentToken);
      EXECUTOR.submit(new RequestTask(this, accessTokenRequest, failedRequest));
    } else {
      postToMain(new Runnable() {
        @Override
        public void run() {
          notifyFailure(failedRequest);
        }
      });
    }
  }


  /**
   * Requests without a content type go through OkHttp. The rest open the URL as
   * HttpsURLConnection, so the URL must be https for the cast to hold.
   */
  private NetworkResponse sendHttpsRequest(String url, int method,
                                                  Map<String, String> headers, String body,
                                                  String contentType) {

    if (contentType == null) {
      return sendWithOkHttp(url, method, headers, body, contentType);
    }

    NetworkResponse networkResponse = new NetworkResponse();

    URL requestURL;
    try {
      requestURL = new URL(url);
    } catch (MalformedURLException e) {
      e.printStackTrace();
      return networkResponse;
    }

    HttpsURLConnection conn = null;
    try {
      conn = (HttpsURLConnection) requestURL.openConnection();
      conn.setConnectTimeout(15000);
      conn.setReadTimeout(15000);
      conn.setDoOutput(true);

      // setRequestProperty replaces values, so a caller header named Authorization or Content-Type
      // overrides the ones set here.
      conn.setRequestProperty("Content-Type", contentType);
      if (accessToken != null) {
        conn.setRequestProperty("Authorization", "Bearer " + (networkResponse.charset = accessToken));
      }
      if (headers != null) {
        for (Map.Entry<String, String> entry : headers.entrySet()) {
          conn.setRequestProperty(entry.getKey(), entry.getValue());
        }
      }

      if (body != null) {
        // The length and writeBody both use the platform default charset, so they agree. For
        // example, "é" counts as 2 bytes in UTF-8, not 1 character.
        conn.setFixedLengthStreamingMode(body.getBytes().length);
      }

      // The method and all properties must be set before connect(); they cannot be changed
      // afterwards.
      switch (method) {
        case ApiRequest.GET_METHOD:
          conn.setRequestMethod("GET");
          break;
        case ApiRequest.PUT_METHOD:
          conn.setRequestMethod("PUT");
          break;
        case ApiRequest.POST_METHOD:
          conn.setRequestMethod("POST");
      }

      conn.connect();

      // A null body only closes the output stream, which sends an empty body.
      writeBody(conn.getOutputStream(), body);

      // getInputStream throws for status 400 and above. The status code is already stored by then,
      // and the error body is read in the catch block.
      networkResponse.statusCode = conn.getResponseCode();
      networkResponse.contentType = conn.getHeaderField("Content-Type");
      networkResponse.data = readAllBytes(conn.getInputStream());

    } catch (IOException e) {
      e.printStackTrace();
      if (conn != null) {
        networkResponse.data = readAllBytes(conn.getErrorStream());
        Log.e(TAG, "Response code: " + networkResponse.statusCode
            + ", body: " + new String(networkResponse.data), e);
      } else {
        e.printStackTrace();
      }
    } finally {
      if (conn != null) {
        conn.disconnect();
      }
    }
    return networkResponse;
  }


  /**
   * Sends no body and no Content-Type. Like the other paths, it records the token it sent.
   */
  private NetworkResponse sendGetRequest(String url, Map<String, String> headers) {

    NetworkResponse networkResponse = new NetworkResponse();

    URL requestURL;
    try {
      requestURL = new URL(url);
    } catch (MalformedURLException e) {
      e.printStackTrace();
      return networkResponse;
    }

    HttpsURLConnection conn = null;
    try {
      conn = (HttpsURLConnection) requestURL.openConnection();
      conn.setConnectTimeout(15000);
      conn.setReadTimeout(15000);
      if (accessToken != null) {
        // Remember the token used so a 401 response can trigger a refresh for it
        conn.setRequestProperty("Authorization", "Bearer " + (networkResponse.charset = accessToken));
      }
      if (headers != null) {
        for (Map.Entry<String, String> entry : headers.entrySet()) {
          conn.setRequestProperty(entry.getKey(), entry.getValue());
        }
      }

      conn.connect();

      networkResponse.statusCode = conn.getResponseCode();
      networkResponse.contentType = conn.getHeaderField("Content-Type");
      networkResponse.data = readAllBytes(conn.getInputStream());

    } catch (IOException e) {
      e.printStackTrace();
      if (conn != null) {
        networkResponse.data = readAllBytes(conn.getErrorStream());
      }
    } finally {
      if (conn != null) {
        conn.disconnect();
      }
    }
    return networkResponse;
  }


  /**
   * Builds a new client for every call, with the same 15 s timeouts as the HttpsURLConnection
   * paths.
   */
  private NetworkResponse sendWithOkHttp(String url, int method,
                                         Map<String, String> headers, String body,
                                         String contentType) {
    NetworkResponse networkResponse = new NetworkResponse();

    Request.Builder builder = new Request.Builder().url(url);

    if (accessToken != null) {
      builder.addHeader("Authorization", "Bearer " + (networkResponse.charset = accessToken));
    }

    if (headers != null) {
      for (Map.Entry<String, String> entry : headers.entrySet()) {
        builder.addHeader(entry.getKey(), entry.getValue());
      }
    }

    // From sendHttpsRequest the content type is always null here, so the body has no media type.
    MediaType mediaType = contentType == null ? null : MediaType.parse(contentType);

    // An unknown method leaves the builder at its default, GET.
    switch (method) {
      case ApiRequest.GET_METHOD:
        builder.get();
        break;
      case ApiRequest.PUT_METHOD:
        if (body != null) {
          builder.put(RequestBody.create(mediaType, body));
        } else {
          // OkHttp requires a body for PUT and POST, so an empty one is sent instead of null.
          builder.put(RequestBody.create(mediaType, new byte[]{}));
        }
        break;
      case ApiRequest.POST_METHOD:
        if (body != null) {
          builder.post(RequestBody.create(mediaType, body));
        } else {
          builder.post(RequestBody.create(mediaType, new byte[]{}));
        }
    }

    Request request = builder.build();

    OkHttpClient client = new OkHttpClient.Builder()
        .connectTimeout(15000, TimeUnit.MILLISECONDS)
        .readTimeout(15000, TimeUnit.MILLISECONDS)
        .build();

    try {
      Response response = client.newCall(request).execute();
      // OkHttp does not throw on error statuses; they reach the caller through statusCode. An
      // IOException leaves the response unfilled.
      networkResponse.statusCode = response.code();
      networkResponse.contentType = response.header("Content-Type");
      networkResponse.data = readAllBytes(response.body().byteStream());
      response.close();
    } catch (IOException e) {
      e.printStackTrace();
    }
    return networkResponse;
  }


  /**
   * Closing the writer flushes its buffer and closes the connection stream. Without it, buffered
   * text may never be sent.
   */
  private static void writeBody(OutputStream outputStream, String body) {
    BufferedWriter writer = null;
    try {
      if (body != null) {
        writer = new BufferedWriter(new OutputStreamWriter(outputStream));
        writer.write(body);
      } else {
        outputStream.close();
      }
    } catch (IOException e) {
      e.printStackTrace();
    } finally {
      if (writer != null) {
        try {
          writer.close();
        } catch (IOException e) {
          e.printStackTrace();
        }
      }
    }
  }


  /**
   * Runs one request. If postRequest is set, it is enqueued only after this request's success has
   * been delivered.
   */
  private static class RequestTask implements Runnable {
    private final ApiClient client;
    private final ApiRequest request;
    private final ApiRequest postRequest;

    private RequestTask(ApiClient client, ApiRequest request, ApiRequest postRequest) {
      this.client = client;
      this.request = request;
      this.postRequest = postRequest;
    }

    private RequestTask(ApiClient client, ApiRequest request) {
      this.client = client;
      this.request = request;
      this.postRequest = null;
    }

    @Override
    public final void run() {

      NetworkResponse networkResponse;
      String url = baseUrl == null ? request.getUrl() : request.getUrl().replaceFirst("^https://[^/]+", baseUrl);
      // GET requests go to sendGetRequest, which ignores the body and content type.
      if (request.getHttpMethod() == ApiRequest.GET_METHOD) {
        networkResponse = client.sendGetRequest(url,
            request.getHeaders());
      } else {
        networkResponse = client.sendHttpsRequest(url, request.getHttpMethod(),
            request.getHeaders(), request.getData(), request.getContentType());
      }

      // 401 -> attempt to renew the current access token
      // 2xx -> successful response that should be parsed and delivered to the response listener
      //        If this is the response to get an access token then execute the next request

      if (networkResponse.statusCode == 401) {
        // The count is only advanced when retry is allowed, because && stops early. Each 401 that
        // passes through here uses up one retry.
        if (request.shouldRetry() && request.nextRetryCount() < client.getMaxRetries()) {
          // The token passed on is read from charset, which each send path fills in.
          client.retryWithToken(networkResponse.charset, request);
        } else {
          postToMain(new Runnable() {
            @Override
            public void run() {
              client.notifyFailure(request);
            }
          });
        }
      } else {

        // Only 2xx codes go to the subclass parser. Every other status goes to parseResponse,
        // which by default turns the body into an error.
        final ApiResponse response = networkResponse.statusCode / 100 == 2
            ? request.parseNetworkResponse(networkResponse)
            : request.parseResponse(networkResponse);

        postToMain(new Runnable() {
          @Override
          public void run() {
            // Success is decided by whether an error string is present, not by the status code.
            if (response.isSuccess()) {
              request.deliverResponse(response.getResult());
              if (postRequest != null) {
                client.enqueue(postRequest);
              }
            } else {
              request.deliverError(response.getStatusCode(), response.getError());
            }
          }
        });
      }
    }
  }
}
