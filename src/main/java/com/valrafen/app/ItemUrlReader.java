package com.valrafen.app;

import kotlin.jvm.functions.Function1;

import app.core.EpgLoader;
import app.core.ListItem;

/**
 * Passed to saveLists. Returns the URL recorded for an item, or an empty string when none exists.
 */
final class ItemUrlReader extends kotlin.jvm.internal.Lambda implements Function1 {
    public static final ItemUrlReader INSTANCE = new ItemUrlReader();

    ItemUrlReader() {
        super(1);
    }

    @Override
    public Object invoke(Object li) {
        return readUrl((ListItem) li);
    }

    public final String readUrl(ListItem li) {
        String url = (String) EpgLoader.INSTANCE.getSidToName().get(ContentCache.displayName(ContentCache.INSTANCE, li));
        return url == null ? "" : url;
    }
}
