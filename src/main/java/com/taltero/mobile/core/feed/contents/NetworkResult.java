/*
 * A network result that passes its error code to ResultBase. isAuthError flags the three codes
 * that FeedNotifier.notifyError sends to the feed settings screen with an authentication or
 * token-expired message.
 */
package com.taltero.mobile.core.feed.contents;

public final class NetworkResult extends ResultBase {

	public NetworkResult() {
		super(1, 0);
	}

	public NetworkResult(int error) {
		super(1, error);
	}

	// return true if errors relates authentication and authorization
	//
	public boolean isAuthError() {
		boolean result;
		switch (this.kind) {
		case 104:
		case 105:
		case 113:
			result = true;
			break;
		default:
			result = false;
		}
		return result;
	}

}
