/*
 * Status result whose kind is always 3, with its category taken from a load task's state.
 */
package com.taltero.mobile.core.feed.contents;

public final class StatusItem extends ResultBase {

	StatusItem(int infoKind) {
		super(3, infoKind);
	}

	static StatusItem fromStatus(FeedLoadTask fetcher) {
		StatusItem result;
		// State 2 gives 0 and state 4 gives 2. Otherwise a timeout gives 107; for example, state 3
		// that has not timed out with session state 5 gives mapCategory's 104.
		switch (fetcher.getState()) {
		case 2:
			result = new StatusItem(0);
			break;
		case 4:
			result = new StatusItem(2);
			break;
		default:
			result = fetcher.isTimedOut()
					? new StatusItem(107)
					: new StatusItem(StatusCodes.mapCategory(fetcher.getSessionState()));
			break;
		}
		return result;
	}

}
