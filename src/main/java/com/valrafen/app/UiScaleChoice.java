/*
 * Applies the interface-size pick. apply stores the index as int "ui_scale" (0 automatic, 1
 * System), then recreates the activity, whose new instance passes its base context through
 * UiScaleHelper.scaleContext again.
 */
package com.valrafen.app;

import app.core.Prefs;

import kotlin.Unit;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Lambda;

final class UiScaleChoice extends Lambda implements Function1 {
    final SettingsActivity activity;

    @Override
    public Object invoke(Object value) {
        apply(((Number) value).intValue());
        return Unit.INSTANCE;
    }

    public final void apply(int which) {
        Prefs.instance.putInt2(activity, "ui_scale", which);
        activity.recreate();
    }

    UiScaleChoice(SettingsActivity activity) {
        super(1);
        this.activity = activity;
    }
}
