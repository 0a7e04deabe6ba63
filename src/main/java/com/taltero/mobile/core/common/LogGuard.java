/*
 * Static guards that callers test before logging. Each check ignores its arguments, including null
 * ones, and keeps no state. setLogging and setLoggingTag therefore cannot switch logging off, and
 * every block guarded by a check always runs.
 */
package com.taltero.mobile.core.common;

/**
 * Logging checks. In this build every check passes and the setters have no effect.
 */
public final class LogGuard {

	/**
	 * isDebug is ignored, so calling this changes nothing that the checks return.
	 */
	public static final void setLogging(boolean isDebug) {
	}
	
	public static final void setLoggingTag(boolean isDebug, String tag) {
	}
	
	public static final boolean checkTag(String tag) {
		return true;
	}
	
	public static final boolean checkObjectTag(Object obj, String tag) {
		return true;
	}
	
	public static final boolean checkObjectDebug(Object obj, String tag) {
		return true;
	}
	
	/**
	 * Returns true for any exception, including null.
	 */
	public static boolean checkException(Exception e) {
		return true;
	}
	
	public static boolean checkObjectException(Object obj, Exception e) {
		return true;
	}
	
	public static final boolean checkDebugTag(String tag) {
		return true;
	}
	
	public static final boolean checkObjectWarn(Object obj, String tag) {
		return true;
	}
	
	public static final boolean checkWarnTag(String tag) {
		return true;
	}
	
	public static final boolean checkObjectError(Object obj, String tag) {
		return true;
	}
	
	public static final boolean checkObjectThrowable(Object obj, String tag, Throwable th) {
		return true;
	}
	
	public static final boolean checkErrorTag(String tag) {
		return true;
	}
	
	public static final boolean checkObjectInfo(Object obj, String tag) {
		return true;
	}
	
	public static final boolean checkObjectThrowableDebug(Object obj, String tag, Throwable th) {
		return true;
	}

	/**
	 * Like the checks above, the assertion is off in this build.
	 */
	public static final void assertTrue(boolean condition) {
	}
}
