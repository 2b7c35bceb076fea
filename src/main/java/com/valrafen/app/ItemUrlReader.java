package com.valrafen.app;

import I0.b_2;

import app.core.AppStore;
import app.core.ListItem;

/**
 * Passed to saveLists. Returns the URL recorded for an item, or an empty string when none exists.
 */
final class ItemUrlReader extends J0.e_2 implements b_2 {
    public static final ItemUrlReader INSTANCE = new ItemUrlReader();

    ItemUrlReader() {
        super(1);
    }

    @Override
    public Object a(Object li) {
        return readUrl((ListItem) li);
    }

    public final String readUrl(ListItem li) {
        String url = (String) AppStore.INSTANCE.getItemUrls().get(ContentCache.displayName(ContentCache.INSTANCE, li));
        return url == null ? "" : url;
    }
}
