/*
 * Applies the auto-play pick from the settings dialog. invoke unboxes the tapped index, and apply
 * stores boolean "auto" as true only for index 1 ("On"); index 0 ("Off") stores false.
 */
package com.valrafen.app;

import app.core.Prefs;

import kotlin.Unit;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Lambda;

final class AutoPlayChoice extends Lambda implements Function1 {
    final SettingsActivity activity;

    @Override
    public Object invoke(Object value) {
        apply(((Number) value).intValue());
        return Unit.INSTANCE;
    }

    public final void apply(int which) {
        Prefs.instance.putBoolean2(activity, "auto", which == 1);
    }

    AutoPlayChoice(SettingsActivity activity) {
        super(1);
        this.activity = activity;
    }
}
