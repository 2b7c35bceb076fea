/*
 * Applies the language pick. apply takes the language pair at the tapped index, passes its first
 * element (the code) to setLanguage and recreates the activity. The index must follow the same
 * getLanguages order that the dialog's row names were built from.
 */
package com.valrafen.app;

import app.core.LanguageManager;

import kotlin.Unit;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Lambda;

final class LanguageChoice extends Lambda implements Function1 {
    final SettingsActivity activity;

    @Override
    public Object invoke(Object value) {
        apply(((Number) value).intValue());
        return Unit.INSTANCE;
    }

    public final void apply(int which) {
        LanguageManager manager = LanguageManager.instance;
        manager.setLanguage(activity, manager.getLanguages()[which].getFirst());
        activity.recreate();
    }

    LanguageChoice(SettingsActivity activity) {
        super(1);
        this.activity = activity;
    }
}
