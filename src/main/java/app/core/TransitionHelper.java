/*
 * Screen transition hooks that run no animation. prepare only checks its argument, and enterScreen
 * and exitScreen invoke the given callback at once on the calling thread.
 */
package app.core;

import kotlin.jvm.functions.Function0;

import kotlin.jvm.internal.Intrinsics;

import android.app.Activity;

public final class TransitionHelper {

    public static final TransitionHelper instance = new TransitionHelper();

    private TransitionHelper() { }

    public final void prepare(Activity a) {
        Intrinsics.checkNotNullParameter(a, "a");
    }

    public final void enterScreen(Activity a, Function0 next) {
        Intrinsics.checkNotNullParameter(a, "a");
        Intrinsics.checkNotNullParameter(next, "next");
        next.invoke();
    }

    public final void exitScreen(Activity a, Function0 next) {
        Intrinsics.checkNotNullParameter(a, "a");
        Intrinsics.checkNotNullParameter(next, "next");
        next.invoke();
    }
}
