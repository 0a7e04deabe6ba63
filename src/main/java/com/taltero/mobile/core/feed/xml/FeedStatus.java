/*
 * Holds a result code and message, defaulting to 0 and an empty string; only the code can be read
 * back.
 */
package com.taltero.mobile.core.feed.xml;

public final class FeedStatus {

	/* 処理結果 */
	private int code = 0;

	/* 処理メッセージ */
	private String message = "";

	public FeedStatus() {
		// nop
	}

	public FeedStatus(int code, String message) {
		this.code = code;
		this.message = message;
	}

	public int getCode() {
		return code;
	}
}
