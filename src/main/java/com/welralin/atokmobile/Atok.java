/*
 * Final application-level subclass with an empty body, inheriting everything from BaseAtok.
 */
package com.welralin.atokmobile;

import com.taltero.mobile.core.BaseAtok;

public final class Atok extends BaseAtok {
}
