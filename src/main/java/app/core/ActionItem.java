/*
 * Stores one action entry made of an icon string, a label and a no-argument callback kept in run.
 * All three must be non-null, and the class only holds them for callers to read and invoke.
 */
package app.core;

import kotlin.jvm.functions.Function0;

import kotlin.jvm.internal.Intrinsics;

public final class ActionItem {

    private final String icon;
    private final String label;
    private final Function0 run;

    public final String getIcon() {
        return icon;
    }

    public final String getLabel() {
        return label;
    }

    public final Function0 getRun() {
        return run;
    }

    public ActionItem(String icon, String label, Function0 run) {
        Intrinsics.checkNotNullParameter(icon, "icon");
        Intrinsics.checkNotNullParameter(label, "label");
        Intrinsics.checkNotNullParameter(run, "run");
        this.icon = icon;
        this.label = label;
        this.run = run;
    }
}
