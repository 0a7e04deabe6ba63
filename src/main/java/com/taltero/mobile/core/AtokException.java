package com.taltero.mobile.core;

/**
 * Checked exception, so callers must catch or declare it.
 */
public class AtokException extends Exception {
    /**
     * Constructs a new {@code AtokException} that includes the current stack
     * trace.
     */
    public AtokException() {
        super();
    }

    /**
     * Constructs a new {@code AtokException} with the current stack trace
     * and the specified detail message.
     * 
     * @param detailMessage
     *            the detail message for this exception.
     */
    public AtokException(String detailMessage) {
        super(detailMessage);
    }
}
