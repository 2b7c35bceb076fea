/*
 * Applies the text-size pick. apply stores the tapped index as int "text", so 0, 1 and 2 mean
 * Small, Medium and Large; the dialog preselects 1 when nothing is saved.
 */
package com.valrafen.app;

import app.core.Prefs;

import kotlin.Unit;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Lambda;

final class TextSizeChoice extends Lambda implements Function1 {
    final SettingsActivity activity;

    @Override
    public Object invoke(Object value) {
        apply(((Number) value).intValue());
        return Unit.INSTANCE;
    }

    public final void apply(int which) {
        Prefs.instance.putInt2(activity, "text", which);
    }

    TextSizeChoice(SettingsActivity activity) {
        super(1);
        this.activity = activity;
    }
}
