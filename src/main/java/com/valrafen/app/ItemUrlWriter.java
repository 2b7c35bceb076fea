package com.valrafen.app;

import app.core.AppStore;
import app.core.ListItem;

import x0.o_2;

/**
 * Passed to loadLists. Records each loaded item's URL in AppStore under the key ItemUrlReader
 * looks up.
 */
final class ItemUrlWriter extends J0.e_2 implements I0.c_2 {
    public static final ItemUrlWriter INSTANCE = new ItemUrlWriter();

    ItemUrlWriter() {
        super(2);
    }

    @Override
    public Object f(Object li, Object url) {
        storeUrl((ListItem) li, (String) url);
        return o_2.a;
    }

    public final void storeUrl(ListItem li, String url) {
        AppStore.INSTANCE.getItemUrls().put(ContentCache.displayName(ContentCache.INSTANCE, li), url);
    }
}
