/*
 * Stubs for activity entry, exit and back handling with no animation of their own: each transition
 * method only checks that its arguments are non-null, then runs the continuation at once, on the
 * caller's thread.
 */
package app.core;

import kotlin.jvm.functions.Function0;

import kotlin.jvm.internal.Intrinsics;

import android.app.Activity;

public final class ActivityTransitions {
    public static final ActivityTransitions INSTANCE = new ActivityTransitions();

    private ActivityTransitions() {
    }

    public static final void enterTransition(Activity a, Function0 next) {
        Intrinsics.checkNotNullParameter(a, "a");
        Intrinsics.checkNotNullParameter(next, "next");
        next.invoke();
    }

    public static final void exitTransition(Activity a, Function0 next) {
        Intrinsics.checkNotNullParameter(a, "a");
        Intrinsics.checkNotNullParameter(next, "next");
        next.invoke();
    }

    /**
     * Only validates the activity; a back press triggers nothing else here.
     */
    public static final void onBackPressed(Activity a) {
        Intrinsics.checkNotNullParameter(a, "a");
    }
}
