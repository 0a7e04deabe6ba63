/*
 * Word data read from an ExtendedFeed record, convertible to a dictionary Word.
 */
package com.taltero.mobile.core.feed.contents;

import android.content.Context;

import com.taltero.mobile.core.Word;
import com.taltero.mobile.core.dictionary.PartOfSpeechMap;
import com.taltero.mobile.core.feed.xml.ExtendedFeed;

final class WordInfo {
	final String text;
	final String reading;
	final String note;
	final int score;
	final boolean hasAccent;

	WordInfo(String text, String reading, String note, int score, boolean hasAccent) {
		super();
		this.text = text;
		this.reading = reading;
		this.note = note;
		this.score = score;
		this.hasAccent = hasAccent;
	}

	public Word toWord() {
		// Word receives the reading first, then the text, then the score.
		return new Word(reading, text, score);
	}

	/**
	 * @param context Context context to provide resource access
	 */
	static WordInfo fromRecord(ExtendedFeed rec, Context context) {
		assert rec != null;
		String text = rec.getLinkNode().getValue();
		String reading = rec.getDescriptionNode().getValue();
		String note = rec.getAuthorNode().getValue();
		int score = PartOfSpeechMap.getPartOfSpeechId(rec.getPubDateNode().getValue(), context);
		String acs = rec.getGuidNode().getValue();
		// An empty guid value gives false without calling FeedUtils.isOn; any other value is
		// decided by isOn.
		boolean hasAccent = acs.length() > 0
				? FeedUtils.isOn(acs)
				: false;
		return new WordInfo(text, reading, note, score, hasAccent);
	}

}
