/*
 * Applies the time-format pick. apply stores boolean "h24" as true for index 1 ("24 hour") and
 * false for index 0; the dialog treats a missing value as true.
 */
package com.valrafen.app;

import app.core.Prefs;

import kotlin.Unit;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Lambda;

final class TimeFormatChoice extends Lambda implements Function1 {
    final SettingsActivity activity;

    @Override
    public Object invoke(Object value) {
        apply(((Number) value).intValue());
        return Unit.INSTANCE;
    }

    public final void apply(int which) {
        Prefs.instance.putBoolean2(activity, "h24", which == 1);
    }

    TimeFormatChoice(SettingsActivity activity) {
        super(1);
        this.activity = activity;
    }
}
