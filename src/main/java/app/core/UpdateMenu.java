/*
 * Exposes a one-element set of menu titles holding the English string "Check for Updates".
 */
package app.core;

import java.util.Set;

import kotlin.collections.SetsKt;

public final class UpdateMenu {

    public static final UpdateMenu instance = new UpdateMenu();

    private UpdateMenu() { }

    public final Set getTitles() {
        return titles;
    }

    private static final Set<String> titles = SetsKt.setOf("Check for Updates");
}
