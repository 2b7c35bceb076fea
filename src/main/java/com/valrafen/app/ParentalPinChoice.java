/*
 * Handles the Parental Control menu that opens after the PIN prompt. Index 0 ("Change PIN") opens
 * the set-PIN dialog. Any other index stores an empty "pin", so the next Parental Control tap
 * opens the set-PIN dialog directly instead of prompting for a PIN.
 */
package com.valrafen.app;

import app.core.Prefs;

import kotlin.Unit;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Lambda;

final class ParentalPinChoice extends Lambda implements Function1 {
    final SettingsActivity activity;

    @Override
    public Object invoke(Object value) {
        apply(((Number) value).intValue());
        return Unit.INSTANCE;
    }

    public final void apply(int which) {
        if (which == 0) {
            SettingsActivity.runSetPin(activity);
        } else {
            Prefs.instance.putString2(activity, "pin", "");
            UiHelpersKt.showToast(activity, "PIN removed");
        }
    }

    ParentalPinChoice(SettingsActivity activity) {
        super(1);
        this.activity = activity;
    }
}
