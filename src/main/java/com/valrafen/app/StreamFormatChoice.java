/*
 * Applies the live-stream-format pick. apply stores string "fmt" as "m3u8" for index 1 and "ts"
 * for any other index, the two values the settings dialog maps back to its preselected row.
 */
package com.valrafen.app;

import app.core.Prefs;

import kotlin.Unit;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Lambda;

final class StreamFormatChoice extends Lambda implements Function1 {
    final SettingsActivity activity;

    @Override
    public Object invoke(Object value) {
        apply(((Number) value).intValue());
        return Unit.INSTANCE;
    }

    public final void apply(int which) {
        Prefs.instance.putString2(activity, "fmt", which == 1 ? "m3u8" : "ts");
    }

    StreamFormatChoice(SettingsActivity activity) {
        super(1);
        this.activity = activity;
    }
}
