/*
 * Loads Inter font weights from the app assets and keeps each loaded Typeface in a shared map
 * keyed by weight name, so each weight is read from assets once. The three named getters all go
 * through getTypeface.
 */
package app.core;

import android.content.Context;
import android.graphics.Typeface;

import java.util.HashMap;

public final class FontCache {
    private static final HashMap<String, Typeface> cache = new HashMap<>();
    public static final FontCache INSTANCE = new FontCache();

    private FontCache() {
    }

    public static final Typeface getBoldTypeface(Context c) {
        return getTypeface(c, "Bold");
    }

    public static final Typeface getTypeface(Context c, String w) {
        HashMap<String, Typeface> hashMap = cache;
        // Locking the map means concurrent first calls load a weight only once. A failed load is
        // not cached, so it is retried on the next call and returns null each time it fails.
        synchronized (hashMap) {
            Typeface typeface = hashMap.get(w);
            if (typeface == null) {
                try {
                    typeface = Typeface.createFromAsset(c.getAssets(), "fonts/Inter-" + w + ".otf");
                    hashMap.put(w, typeface);
                } catch (Throwable unused) {
                    typeface = null;
                }
            }
            return typeface;
        }
    }

    public static final Typeface getMediumTypeface(Context c) {
        return getTypeface(c, "Medium");
    }

    public static final Typeface getRegularTypeface(Context c) {
        return getTypeface(c, "Regular");
    }
}
