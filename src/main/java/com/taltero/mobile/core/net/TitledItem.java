/*
 * Immutable pair holding a title string and an accompanying value string, both set once in the
 * constructor.
 */
package com.taltero.mobile.core.net;

public class TitledItem {
    private final String first;
    private final String second;

    public TitledItem(final String title, final String desc) {
        this.first = title;
        this.second = desc;
    }

    public String getTitle() {
        return first;
    }

    public String getValue() {
        return second;
    }
}
