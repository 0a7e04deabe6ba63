/*
 * BaseKeyMapper with no overrides, chosen for two models in KeyboardModels.
 */
package com.taltero.mobile.core.hardkey;

public class PlainKeyMapper extends BaseKeyMapper {
}
