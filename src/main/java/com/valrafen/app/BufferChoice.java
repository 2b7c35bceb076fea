/*
 * Applies the buffer-size pick. invoke unboxes the tapped index, and apply saves it as int
 * "buffer", so 0, 1 and 2 follow the Low, Normal and High labels in the settings dialog.
 */
package com.valrafen.app;

import app.core.Prefs;

import kotlin.Unit;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Lambda;

final class BufferChoice extends Lambda implements Function1 {
    final SettingsActivity activity;

    @Override
    public Object invoke(Object value) {
        apply(((Number) value).intValue());
        return Unit.INSTANCE;
    }

    public final void apply(int which) {
        Prefs.instance.putInt2(activity, "buffer", which);
    }

    BufferChoice(SettingsActivity activity) {
        super(1);
        this.activity = activity;
    }
}
