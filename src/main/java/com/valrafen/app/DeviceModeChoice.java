/*
 * Applies the device-mode pick. apply saves the tapped index as int "device_mode" (0 Auto, 1
 * Phone, 2 TV/box), then recreates the settings activity so the screen is rebuilt after the write.
 */
package com.valrafen.app;

import app.core.Prefs;

import kotlin.Unit;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Lambda;

final class DeviceModeChoice extends Lambda implements Function1 {
    final SettingsActivity activity;

    @Override
    public Object invoke(Object value) {
        apply(((Number) value).intValue());
        return Unit.INSTANCE;
    }

    public final void apply(int which) {
        Prefs.instance.putInt2(activity, "device_mode", which);
        activity.recreate();
    }

    DeviceModeChoice(SettingsActivity activity) {
        super(1);
        this.activity = activity;
    }
}
