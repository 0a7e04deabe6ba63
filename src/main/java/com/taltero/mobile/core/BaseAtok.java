/*
 * Application subclass that stores a weak reference to the application context when onCreate runs.
 * It then calls the onBeforeInit and onAfterInit hooks in that order. getContext reads the shared
 * reference from any thread under the static lock, and markReady and markNotReady set a static
 * flag.
 */
package com.taltero.mobile.core;

import android.app.Application;
import android.content.Context;

import java.lang.ref.WeakReference;

public class BaseAtok extends Application {

    //--------------------------------------------------------------------------------
    // static 変数定義
    //--------------------------------------------------------------------------------

    // アプリケーションコンテキスト
    private static WeakReference<Context> appContext;
    // use static lock object for static var
    private static final Object lock = new Object();
    // READY フラグ
    private static boolean ready = false;

    //--------------------------------------------------------------------------------
    // 関数定義
    //--------------------------------------------------------------------------------

    @Override
    public final void onCreate() {
        super.onCreate();
        // Sets the context before either hook runs, so subclass hooks can already call getContext.
        synchronized (lock) {
            appContext = new WeakReference<Context>(getApplicationContext());
        }
        // onCreate is final, so subclasses add startup work only through these two hooks.
        onBeforeInit();

        onAfterInit();
    }

    public static Context getContext() {
        synchronized (lock) {
            // Once onCreate has run, this returns the referent, which is null if the context was
            // collected; the exception below fires only before onCreate.
            if (appContext != null) {
                return appContext.get();
            }
        }
        throw new RuntimeException("Application was not ready.");
    }

    protected void onAfterInit() {}

    protected void onBeforeInit() {}

    public void markReady() {
        // The flag is static, so every instance sees the same value.
        ready = true;
    }

    public void markNotReady() {
        ready = false;
    }
}
