package com.garnelin.csk.service;

/**
 * This class encapsulates the response from an API request
 *
 * @param <T> Type of result set
 */
public class ApiResponse<T> {

  private final T result;

  private final String error;

  private final int statusCode;


  private ApiResponse(int statusCode, T result, String error) {
    this.statusCode = statusCode;
    this.result = result;
    this.error = error;
  }


  static <T> ApiResponse<T> failure(int statusCode, String error) {
    return new ApiResponse<T>(statusCode, null, error);
  }


  static <T> ApiResponse<T> success(T result) {
    // Status 0 marks a success; isSuccess relies only on error being null.
    return new ApiResponse<T>(0, result, null);
  }


  int getStatusCode() {
    return statusCode;
  }


  String getError() {
    return error;
  }


  T getResult() {
    return result;
  }


  /**
   * A failure created with a null error counts as a success. For example, failure(500,
   * null).isSuccess() is true.
   */
  boolean isSuccess() {
    return this.error == null;
  }

  
  /**
   * Interface that should be implemented by a class that will
   * receive a response back from a service provider.
   *
   * @param <T> Type of response expected for the request
   */
  public interface ResponseListener<T> {

    /**
     * Invoked if the request fails.
     *
     * @param code  Unique code specific to the responder
     * @param error Description of the error condition
     */
    void onError(int code, String error);


    /**
     * Called after a request has completed successfully.
     *
     * @param response Response entity
     */
    void onResponse(T response);
  }

}
