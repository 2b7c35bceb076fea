package com.valrafen.app;

import kotlin.jvm.functions.Function1;

import app.core.EpgLoader;
import app.core.ListItem;

/**
 * Passed to saveLists. Returns the EPG channel id recorded for an item, or an empty string when
 * none exists.
 */
final class ItemUrlReader extends kotlin.jvm.internal.Lambda implements Function1 {
    public static final ItemUrlReader INSTANCE = new ItemUrlReader();

    ItemUrlReader() {
        super(1);
    }

    @Override
    public Object invoke(Object li) {
        return readEpgId((ListItem) li);
    }

    public final String readEpgId(ListItem li) {
        String epgId = (String) EpgLoader.INSTANCE.getSidToName().get(ContentCache.epgKey(ContentCache.INSTANCE, li));
        return epgId == null ? "" : epgId;
    }
}
