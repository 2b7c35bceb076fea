/*
 * Applies the aspect-ratio pick from the settings dialog. invoke unboxes the tapped index, and
 * apply stores it unchanged as int "aspect", so 0, 1 and 2 mean Fit, Fill and Zoom as the dialog
 * lists them.
 */
package com.valrafen.app;

import app.core.Prefs;

import kotlin.Unit;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Lambda;

final class AspectRatioChoice extends Lambda implements Function1 {
    final SettingsActivity activity;

    @Override
    public Object invoke(Object value) {
        apply(((Number) value).intValue());
        return Unit.INSTANCE;
    }

    public final void apply(int which) {
        Prefs.instance.putInt2(activity, "aspect", which);
    }

    AspectRatioChoice(SettingsActivity activity) {
        super(1);
        this.activity = activity;
    }
}
