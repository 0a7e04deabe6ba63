package com.taltero.mobile.core.feed.contents;

import java.text.ParseException;
import java.text.SimpleDateFormat;

public final class FeedUtils {

    /**
     * Read once at class load; it decides whether unknown dictionary types throw.
     */
    private final static boolean assertionsOff = !FeedUtils.class.desiredAssertionStatus();

    /**
     * Tests to whether the specified {@code onoff} value is "ON".
     * @param onoff the target value
     * @return {@code true} if the value is "ON"
     */
    public static boolean isOn(String onoff) {
        return "ON".equalsIgnoreCase(onoff);
    }

    /**
     * Converts a string to dictionary type ID.
     * @param source non-null string representing a dictionary type
     * @return dictionary type ID. {@code 1} for {@code 'forward_dictionary'}.
     */
    public static int toDictionaryType(String source) {
        if ("forward_dictionary".equalsIgnoreCase(source)) {
            return 1;
        }
        // An unknown type throws AssertionError only with assertions enabled; otherwise it falls
        // back to 1, like the known value.
        if (!assertionsOff) {
            throw new AssertionError();
        }
        return 1;
    }

    /**
     * Converts a string to action type ID.
     * @param source non-null string representing an action type
     * @return action type ID. Possible return values are the following:
     * <ul>
     *   <li>1 : {@code 'append'} or any other value</li>
     *   <li>2 : {@code 'delete'}</li>
     *   <li>3 : {@code 'update'}</li>
     * </ul>
     */
    public static int toActionType(String source) {
        if ("append".equalsIgnoreCase(source)) {
            return 1;
        }
        if ("delete".equalsIgnoreCase(source)) {
            return 2;
        }
        if ("update".equalsIgnoreCase(source)) {
            return 3;
        }
        // Unknown or null actions fall back to append rather than failing.
        return 1;
    }

    /**
     * Synchronized because the shared SimpleDateFormat keeps mutable parse state. Input is hour
     * precision in the default time zone, e.g. ten digits "yyyyMMddHH". Unparseable text yields 0.
     */
    public static synchronized long parseTimestamp(String str) {
        long time;
        try {
            time = dateFormat.parse(str).getTime();
        } catch(ParseException e) {
            time = 0;
        }

        return time;
    }

    private final static SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMddHH");

    private FeedUtils() {
        // empty
    }

}
