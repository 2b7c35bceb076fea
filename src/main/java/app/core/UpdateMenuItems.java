/*
 * Holds a fixed one-element set of menu titles, "Check for Updates", shared by every caller of
 * getKeywords as a read-only set.
 */
package app.core;

import java.util.Set;

import kotlin.collections.SetsKt;

public final class UpdateMenuItems {
    private static final Set updateKeywords;

    public static final UpdateMenuItems INSTANCE = new UpdateMenuItems();

    static {
        updateKeywords = SetsKt.setOf("Check for Updates");
    }

    private UpdateMenuItems() {
    }

    public static final Set getKeywords() {
        return updateKeywords;
    }
}
