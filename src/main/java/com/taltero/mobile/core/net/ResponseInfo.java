package com.taltero.mobile.core.net;

import java.util.ArrayList;

public final class ResponseInfo {

	private final ArrayList<String> lines;
	private final String text;
	private final int count;

	public ResponseInfo() {
		this.lines = new ArrayList<>();
		this.text = "";
		this.count = 0;
	}

	/**
	 * Values are stored as given, and count is not derived from lines.
	 */
	public ResponseInfo(ArrayList<String> lines, String text, int count) {
		this.lines = lines;
		this.text = text;
		this.count = count;
	}

	public ArrayList<String> getLines() {
		return lines;
	}

	public String getText() {
		return text;
	}

	public int getCount() {
		return count;
	}
}
