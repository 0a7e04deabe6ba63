/*
 * Accumulates a request body and a header map. appendBody concatenates onto the body, getValue
 * returns it, and putHeader overwrites any earlier value stored under the same key.
 */
package com.taltero.mobile.core.feed.xml;

import java.util.HashMap;

public class RequestBuilder {
	protected String body;
	protected HashMap<String, String> headers;

	public RequestBuilder() {
		this.body = "";
		this.headers = new HashMap<String, String>();
	}

	public RequestBuilder(String body) {
		this.body = body;
		this.headers = new HashMap<String, String>();
	}

	public String getValue() {
		return body;
	}

	public void appendBody(String body) {
		this.body += body;
	}

	/**
	 * Returns the live map, so changes made by callers show up in later reads.
	 */
	public HashMap<String, String> getHeaders() {
		return headers;
	}

	public void putHeader(String key, String value) {
		headers.put(key, value);
	}
}
