package com.taltero.mobile.core.feed.contents;

/**
 * Denotes a provider of a key.
 */
public interface Keyed {

    /**
     * Returns the key of this object.
     * @return key or {@code null} if it was not set
     */
    String getKey();

}
