/*
 * Holds one response's header lines, body text and HTTP code behind final fields.
 */
package com.taltero.mobile.core.net;

import java.util.ArrayList;

public final class ResponseInfo {

	private final ArrayList<String> headers;
	private final String body;
	private final int httpCode;

	/**
	 * The defaults are an empty list, an empty body and code 0, so no getter returns null for this
	 * instance.
	 */
	public ResponseInfo() {
		this.headers = new ArrayList<>();
		this.body = "";
		this.httpCode = 0;
	}

	/**
	 * Values are stored as given.
	 */
	public ResponseInfo(ArrayList<String> headers, String body, int httpCode) {
		this.headers = headers;
		this.body = body;
		this.httpCode = httpCode;
	}

	public ArrayList<String> getHeaders() {
		return headers;
	}

	public String getBody() {
		return body;
	}

	public int getHttpCode() {
		return httpCode;
	}
}
