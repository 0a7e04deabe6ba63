/*
 * Implemented by callers that take a result of type R, delivered through the Handler they return.
 */
package com.taltero.mobile.core.feed.contents;

import android.os.Handler;

/**
 * 結果を受け取るリスナ。<br>
 * getHandlerで結果を処理するハンドラを返す。
 */
public interface ResultListener<R> {

	Handler getHandler();

	void onResult(R result);
}
