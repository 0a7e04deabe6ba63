package com.taltero.mobile.core.feed;

import com.taltero.mobile.core.feed.contents.Content;
import com.taltero.mobile.core.feed.contents.FeedItem;
import com.taltero.mobile.core.feed.contents.MergedContent;

/**
 * 
 * This class is a value object of Genre
 * ( status of the genre ).
 *
 */
public final class GenreItem {
	
	// genre id
	public final String key;
	// document type
	public final int type;
	// filename
	public final String name;
	// title
	public final String title;
	// is this genre enabled
	public boolean enabled;
	// local content has an update time
	public boolean updateAvailable;
	// rank of the state
	public final int status;
	
	// subtitle of received feed
	public final String detailText;
	// timestamp of received feed
	public final long time;
	// link url
	public final String detailUrl;
	
	/**
	 * Form for a genre without a received feed: detail text and url are "", time is 0.
	 */
	public GenreItem(final String key, final int type, final String name,
			final String title, final boolean enabled, final boolean updateAvailable,
			final int status) {
		this(key, type, name, title, enabled, updateAvailable,
				status, "" , 0L, "");
	}

	public GenreItem(final String key, final int type, final String name,
			final String title, final boolean enabled, final boolean updateAvailable,
			final int status, final String detailText, final long time, final String detailUrl) {
		this.key = key;
		this.type = type;
		this.name = name;
		this.title = title;
		this.enabled = enabled;
		this.updateAvailable = updateAvailable;
		this.status = status;
		this.detailText = detailText;
		this.time = time;
		this.detailUrl = detailUrl;
	}

	/**
	 * Only the title is returned.
	 */
	@Override
	public String toString() {
		return this.title;
	}
	
	public static GenreItem create(MergedContent item, boolean serial) {
		final String key = item.getUid();
		final int type = item.getType();
		final String name = item.getFilename();
		final String title = item.getKey();
		final int status = toRank(item.getState());

		// Rank 1 (state 4) counts as enabled whatever the stored flag says.
		final boolean enabled = (
				status == 1) ?
						true : item.isEnabled();
		final Content local = item.getContent();
		// True only when local content exists and has a positive update time.
		final boolean newer = (local != null) && (local.getUpdatedTime() > 0L);
		FeedItem remote = item.getReceived();
		// With no received feed, the detail fields fall back to "", 0 and "".
		return (remote == null) ?
				new GenreItem(key, type, name, title, enabled, newer, status) :
			new GenreItem(key, type, name, title, enabled, newer,
					status, remote.getSubtitle(), remote.getTimestamp(),
					remote.getLink());
	}
	
	// Maps the genre state to a rank
	private static int toRank(int state) {
		int rank;
		switch (state) {
		case 1:
			rank = 4;
			break;
		case 2:
			rank = 3;
			break;
		case 3:
			rank = 2;
			break;
		case 4:
			rank = 1;
			break;
		default:
			rank = 0;
			break;
		}
		return rank;
	}

}
