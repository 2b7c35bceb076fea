/*
 * Adapts an ActionItem to the no-argument callback that a settings tile takes. Each invoke runs
 * the item's own action, so one ItemAction per tile forwards every click.
 */
package com.valrafen.app;

import app.core.ActionItem;

import kotlin.Unit;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

final class ItemAction extends Lambda implements Function0 {
    final ActionItem item;

    @Override
    public Object invoke() {
        run();
        return Unit.INSTANCE;
    }

    public final void run() {
        item.getRun().invoke();
    }

    ItemAction(ActionItem item) {
        super(0);
        this.item = item;
    }
}
