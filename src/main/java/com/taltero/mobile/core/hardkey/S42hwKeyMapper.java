package com.taltero.mobile.core.hardkey;

/**
 * Used for S42HW. Their keyboards report the standard key codes, so every key passes through
 * unchanged.
 */
public class S42hwKeyMapper extends KeyMapper {
}
