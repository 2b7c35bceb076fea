/*
 * Keeps a process-wide application context and installs a crash handler at startup. onCreate
 * stores the context in a volatile static field, which stays null until then. It then tries to set
 * up the language and only after that replaces the default uncaught-exception handler, so a crash
 * on any thread opens CrashActivity and ends the process.
 */
package com.valrafen.app;

import app.core.LanguageManager;

import kotlin.jvm.internal.DefaultConstructorMarker;

import kotlin.text.StringsKt;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public final class App extends Application {
    public static final Companion Companion = new Companion(null);
    private static volatile Context appContext;

    public static final class Companion {
        private Companion() {
        }

        public final Context getAppContext() {
            return App.getAppContext();
        }

        public Companion(DefaultConstructorMarker marker) {
            this();
        }
    }

    public static final Context getAppContext() {
        return appContext;
    }

    // Shows the crash screen with a trimmed stack trace, then kills the process.
    private static final void handleCrash(App app, Thread thread, Throwable error) {
        try {
            Intent intent = new Intent(app, CrashActivity.class);
            // The activity is started from the application rather than from an activity, so a new
            // task is needed, and clearing the task drops the crashed screens.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            // Only the first 6000 characters of the trace are kept, so the intent extra stays
            // bounded.
            intent.putExtra("trace", StringsKt.take(Log.getStackTraceString(error), 6000));
            app.startActivity(intent);
        } catch (Throwable unused) {
        }
        // This still runs when the crash screen could not be started, so the process does not
        // carry on after an uncaught error.
        android.os.Process.killProcess(android.os.Process.myPid());
        System.exit(10);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        appContext = getApplicationContext();
        try {
            LanguageManager.instance.initLanguage(this);
        } catch (Throwable unused) {
        }
        Thread.setDefaultUncaughtExceptionHandler((thread, error) -> handleCrash(this, thread, error));
    }

}
