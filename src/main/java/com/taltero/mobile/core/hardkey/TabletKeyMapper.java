package com.taltero.mobile.core.hardkey;

/**
 * Used for the listed keyboard-dock tablets. Their keyboards report the standard key codes, so
 * every key passes through unchanged.
 */
public class TabletKeyMapper extends KeyMapper {
}
