/*
 * Applies the home-background pick. invoke unboxes the tapped index, and apply saves it unchanged
 * as int "bg", an index into the pattern-name list that the settings dialog showed.
 */
package com.valrafen.app;

import app.core.Prefs;

import kotlin.Unit;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Lambda;

final class BackgroundChoice extends Lambda implements Function1 {
    final SettingsActivity activity;

    @Override
    public Object invoke(Object value) {
        apply(((Number) value).intValue());
        return Unit.INSTANCE;
    }

    public final void apply(int which) {
        Prefs.instance.putInt2(activity, "bg", which);
    }

    BackgroundChoice(SettingsActivity activity) {
        super(1);
        this.activity = activity;
    }
}
