/*
 * Applies the sleep-timer pick. apply maps the tapped index through the same minutes array the
 * dialog was built from, stores the minutes and a deadline in the shared CounterState, and shows
 * the result in a toast.
 */
package com.valrafen.app;

import app.core.CounterState;
import app.core.LanguageManager;

import kotlin.Unit;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Lambda;

final class SleepTimerChoice extends Lambda implements Function1 {
    final int[] minutes;
    final SettingsActivity activity;

    @Override
    public Object invoke(Object value) {
        apply(((Number) value).intValue());
        return Unit.INSTANCE;
    }

    public final void apply(int which) {
        CounterState state = CounterState.instance;
        state.setCount(minutes[which]);
        // The deadline is in epoch milliseconds, and the 60000L literal makes the product a long.
        // Example: 30 minutes gives now + 1,800,000 ms, and "Off" (0) stores 0.
        state.setTimestamp(minutes[which] == 0 ? 0L : System.currentTimeMillis() + minutes[which] * 60000L);
        int minutesValue = minutes[which];
        UiHelpersKt.showToast(activity, minutesValue == 0 ? "Sleep timer off" : LanguageManager.instance.format("App will close in %s minutes", Integer.valueOf(minutesValue)));
    }

    SleepTimerChoice(int[] minutes, SettingsActivity activity) {
        super(1);
        this.minutes = minutes;
        this.activity = activity;
    }
}
