/*
 * Decodes a response body as text and parses it into a JSONObject; when the text is not a JSON
 * object, it reports a failure that carries the status code and the body.
 */
package com.garnelin.csk.service;

import java.io.UnsupportedEncodingException;

import org.json.JSONException;
import org.json.JSONObject;

public class JsonRequest extends ApiRequest<JSONObject> {

	public JsonRequest(String url, int method, String content, String contentType,
	                   ApiResponse.ResponseListener<JSONObject> listener,
	                   boolean requireAuth) {
		super(url, method, content, contentType, listener, requireAuth);
	}

	public JsonRequest(String url, ApiResponse.ResponseListener<JSONObject> listener, boolean requireAuth) {
		super(url, listener, requireAuth);
	}

	@Override
	ApiResponse<JSONObject> parseNetworkResponse(NetworkResponse response) {
		String jsonString;
		try {
			// Uses the charset named in the Content-Type header, or utf-8 when none is given; an
			// unknown charset name falls back to the platform default.
			String charset = NetworkResponse.parseCharset(response.contentType, "utf-8");
			jsonString = new String(response.data, charset);
		} catch (UnsupportedEncodingException e) {
			jsonString = new String(response.data);
		}

		JSONObject json;
		try {
			json = new JSONObject(jsonString);
		} catch (JSONException e) {
			// Parsing failed, return an error code with the body contents
			return ApiResponse.failure(response.statusCode, new String(response.data));
		}

		return ApiResponse.success(json);
	}
}
