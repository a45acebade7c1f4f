/*
 * Turns a raw response body into a Bitmap for image requests; the constructors only pass their
 * arguments on to ApiRequest.
 */
package com.garnelin.csk.service;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

public class BitmapRequest extends ApiRequest<Bitmap> {

	public BitmapRequest(String url, int method, String content, String contentType,
											 ApiResponse.ResponseListener<Bitmap> listener, boolean requireAuth) {
		super(url, method, content, contentType, listener, requireAuth);
	}

	public BitmapRequest(String url, ApiResponse.ResponseListener<Bitmap> listener, boolean requireAuth) {
		super(url, listener, requireAuth);
	}

	@Override
	ApiResponse<Bitmap> parseNetworkResponse(NetworkResponse response) {
		byte[] data = response.data;
		// BitmapFactory returns null when the bytes are not a decodable image, and that null is
		// still wrapped as a success.
		Bitmap raw = BitmapFactory.decodeByteArray(data, 0, data.length);
		return ApiResponse.success(raw);
	}
}
