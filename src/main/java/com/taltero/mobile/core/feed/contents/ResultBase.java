package com.taltero.mobile.core.feed.contents;

public abstract class ResultBase {

    protected ResultBase(int code, int kind) {
        this.code = code;
        this.kind = kind;
    }

    /**
     * The result code.
     */
    public final int code;

    /**
     * The result kind.
     */
    public final int kind;

    /**
     * Returns whether the result kind is {@code 0} or {@code 1}.
     * @return {@code true} if this result succeeded
     */
    public boolean isSuccess() {
        // Kinds 0 and 1 both succeed and 2 fails; any other kind makes both isSuccess and isFailed
        // return false.
        return kind == 0 || kind == 1;
    }

    /**
     * Returns whether the result is failed or not.
     * @return {@code true} if an error occurs
     */
    public boolean isFailed() {
        return kind == 2;
    }

}
