/*
 * Pure integer lookups that translate a session state into category, kind or level codes. Any
 * state not listed falls back to 100, 100 or 200 respectively.
 */
package com.taltero.mobile.core.feed.contents;

public final class StatusCodes {

	/**
	 * States 0 and 1 give 0, 2 to 10 give 101 to 109, 12 to 15 give 110 to 113, 17 gives 114 and
	 * 100 gives 500. For example, state 5 gives 104, and 11 or 16 give 100.
	 */
	public static int mapCategory(int sessionState) {
		switch (sessionState) {
		case 0:
		case 1:
			return 0;
		case 2:
			return 101;
		case 3:
			return 102;
		case 4:
			return 103;
		case 5:
			return 104;
		case 6:
			return 105;
		case 7:
			return 106;
		case 8:
			return 107;
		case 9:
			return 108;
		case 10:
			return 109;
		case 12:
			return 110;
		case 13:
			return 111;
		case 14:
			return 112;
		case 15:
			return 113;
		case 17:
			return 114;
		case 100:
			return 500;
		}
		return 100;
	}

	/**
	 * Not monotonic: 1 gives 102 but 2 gives 106, and states 8 to 11 all share 104.
	 */
	public static int mapKind(int sessionState) {
		switch (sessionState) {
		case 0:
			return 0;
		case 1:
			return 102;
		case 2:
			return 106;
		case 3:
			return 103;
		case 4:
			return 108;
		case 5:
			return 112;
		case 6:
			return 109;
		case 7:
			return 107;
		case 8:
		case 9:
		case 10:
		case 11:
			return 104;
		case 12:
			return 113;
		case 13:
			return 105;
		}
		return 100;
	}

	/**
	 * States 1 and 2 share 201, and 4 is unlisted, so it falls through to 200.
	 */
	public static int mapLevel(int sessionState) {
		switch (sessionState) {
		case 0:
			return 0;
		case 1:
		case 2:
			return 201;
		case 3:
			return 202;
		case 5:
			return 203;
		case 6:
			return 204;
		case 7:
			return 205;
		}
		return 200;
	}

}
