package com.taltero.mobile.core.hardkey;

/**
 * Used for MK16i, MK16a, SK17i and SK17a. Their keyboards report the standard key codes, so every key passes through
 * unchanged.
 */
public class MkKeyMapper extends KeyMapper {
}
