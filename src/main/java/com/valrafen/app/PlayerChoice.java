/*
 * Applies the player pick. apply stores boolean "ext" as true only for index 1 ("External player")
 * and false for index 0, the same key the settings dialog reads to choose the preselected row.
 */
package com.valrafen.app;

import app.core.Prefs;

import kotlin.Unit;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Lambda;

final class PlayerChoice extends Lambda implements Function1 {
    final SettingsActivity activity;

    @Override
    public Object invoke(Object value) {
        apply(((Number) value).intValue());
        return Unit.INSTANCE;
    }

    public final void apply(int which) {
        Prefs.instance.putBoolean2(activity, "ext", which == 1);
    }

    PlayerChoice(SettingsActivity activity) {
        super(1);
        this.activity = activity;
    }
}
