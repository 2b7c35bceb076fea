package com.valrafen.app;

import app.core.EpgLoader;
import app.core.ListItem;

import kotlin.Unit;

/**
 * Passed to loadLists. Records each loaded item's EPG channel id in EpgLoader under the key
 * ItemUrlReader looks up.
 */
final class ItemUrlWriter extends kotlin.jvm.internal.Lambda implements kotlin.jvm.functions.Function2 {
    public static final ItemUrlWriter INSTANCE = new ItemUrlWriter();

    ItemUrlWriter() {
        super(2);
    }

    @Override
    public Object invoke(Object li, Object epgId) {
        storeEpgId((ListItem) li, (String) epgId);
        return Unit.INSTANCE;
    }

    public final void storeEpgId(ListItem li, String epgId) {
        EpgLoader.INSTANCE.getSidToName().put(ContentCache.epgKey(ContentCache.INSTANCE, li), epgId);
    }
}
