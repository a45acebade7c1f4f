package com.garnelin.csk.service;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * A class that can be used by a client to generate and send a request.
 *
 * @param <T> Type of response expected for the request
 */
public abstract class ApiRequest<T> {

  /**
   * Constant indicating a GET HTTP request should be created.
   */
  public static final int GET_METHOD = 0;

  /**
   * Constant indicating a POST HTTP request should be created.
   */
  public static final int POST_METHOD = 1;

  /**
   * Constant indicating a PUT HTTP request should be created.
   */
  public static final int PUT_METHOD = 2;


  /**
   * Atomic because it is advanced on executor threads.
   */
  private final AtomicInteger retryCount;

  private final ApiResponse.ResponseListener<T> listener;

  private final String data;

  private final String contentType;

  private final int httpMethod;

  private final String url;

  private final Map<String, String> headers;

  private final boolean allowRetry;


  /**
   * Adds a request header to this HTTP request when sent.
   *
   * @param header The name of the header field.
   * @param value  The value of the field.
   */
  public void addHeader(String header, String value) {
    // Call this before enqueueing. The headers are copied when the request runs, and this map is
    // not synchronized.
    headers.put(header, value);
  }


  /**
   * Call the callback method to inform it of any errors and the context in which they occurred.
   *
   * @param code  Unique code specific to the responder
   * @param error A description of the error condition
   */
  void deliverError(int code, String error) {
    listener.onError(code, error);
  }


  /**
   * Call the callback method with a response deserialized into a T.
   *
   * @param response Response to return to the program.
   */
  void deliverResponse(T response) {
    listener.onResponse(response);
  }


  /**
   * Number of times the requested has been retried.
   *
   * @return retry count
   */
  int nextRetryCount() {
    // Returns the value before incrementing: the first call gives 0, the second 1.
    return retryCount.getAndIncrement();
  }


  /**
   * Get the content MIME type of the request body if there is one.
   *
   * @return MIME type or null if there is none
   */
  public String getContentType() {
    return contentType;
  }


  /**
   * Get the raw content body
   *
   * @return String
   */
  public String getData() {
    return data;
  }


  /**
   * Get headers that should be created for an HTTP request.
   *
   * @return Map of header names to values
   */
  public Map<String, String> getHeaders() {
    // Returns a copy, so changing the result does not change this request.
    return new HashMap<String, String>(headers);
  }


  /**
   * Gets the request's HTTP method to use.
   *
   * @return One of GET_METHOD, POST_METHOD or PUT_METHOD
   */
  public int getHttpMethod() {
    return httpMethod;
  }


  /**
   * Gets the request's URL.
   *
   * @return URL for network request
   */
  public String getUrl() {
    return url;
  }


  /**
   * Returns a flag indicating if this request can be retried if it
   * fails authentication.
   *
   * @return True if retry is allowed
   */
  boolean shouldRetry() {
    return allowRetry;
  }

  /**
   * Transforms the HTTP response into an object.
   * @param response HTTP response
   * @return ApiResponse result object
   */
  abstract ApiResponse<T> parseNetworkResponse(NetworkResponse response);


  /**
   * Used for every status other than 2xx and 401. The body is decoded with the default charset,
   * and data must not be null.
   */
  ApiResponse<T> parseResponse(NetworkResponse response) {
    return ApiResponse.failure(response.statusCode, new String(response.data));
  }


  /**
   * Creates a new request with the given url and body.
   *
   * @param url           Request URL
   * @param method        HTTP method to use
   * @param body          Request body
   * @param contentType   MIME type of provided body
   * @param listener      ResponseListener to receive the response
   * @param canRetry      Flag indicating if this request can be retried if it fails authentication
   */
  public ApiRequest(String url, int method, String body, String contentType,
                    ApiResponse.ResponseListener<T> listener,
                    boolean canRetry) {
    // Only the listener is checked. A null url or an unknown method is not rejected here.
    Objects.requireNonNull(listener, "Response.Listener cannot be null.");
    this.httpMethod = method;
    this.url = url;
    this.data = body;
    this.contentType = contentType;
    this.listener = listener;
    this.retryCount = new AtomicInteger(0);
    this.allowRetry = canRetry;
    headers = new HashMap<>();
  }


  /**
   * Creates a new GET request.
   * @param url           Request URL
   * @param listener      ResponseListener to receive the response
   * @param canRetry      Flag indicating if this request can be retried if it fails authentication
   */
  public ApiRequest(String url, ApiResponse.ResponseListener<T> listener,
                    boolean canRetry) {
    // The body and content type are null; GET requests never send them.
    this(url, GET_METHOD, null, null, listener, canRetry);
  }


}
