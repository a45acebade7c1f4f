/*
 * Plain holder for the HTTP response fields that request parsers read.
 */
package com.garnelin.csk.service;

class NetworkResponse {

	public String contentType;
	public int statusCode;
	public String charset;
	public byte [] data;

	/**
	 * Example: "text/json; charset=UTF-8" gives "UTF-8"; the media type segment is skipped, and
	 * "charset" must match case-sensitively.
	 */
	static String parseCharset(String contentType, String defaultCharset) {
		if (contentType != null) {
			String[] params = contentType.split(";");
			for (int i = 1; i < params.length; i++) {
				String[] pair = params[i].trim().split("=");
				if (pair.length == 2 && pair[0].equals("charset")) {
					return pair[1];
				}
			}
		}
		return defaultCharset;
	}
}
