/*
 * Exposes the stored theme choice and fixed theme constants. getThemeIndex clamps the "theme"
 * preference to 0..2, matching the three entries of themeNames, and isCustomTheme treats any index
 * except 0 as a non-default theme.
 */
package app.core;

import android.content.Context;

import kotlin.ranges.RangesKt;

public final class ThemeSettings {
    private static final int defaultThemeColor = -14861753;
    public static final ThemeSettings INSTANCE = new ThemeSettings();
    private static final String[] themeNames = {"Dark (default)", "Ocean Light", "Ocean Light (cool)"};
    private static final int oceanThemeColor = -9805224;

    private ThemeSettings() {
    }

    public static final int getThemeIndex(Context c) {
        // Clamping keeps an out-of-range stored value usable as an index into themeNames: 5 reads
        // as 2 and -1 as 0.
        return RangesKt.coerceIn(PrefsStore.INSTANCE.getInt2(c, "theme", 0), 0, 2);
    }

    public static final int getDefaultThemeColor() {
        return defaultThemeColor;
    }

    public static final int getOceanThemeColor() {
        return oceanThemeColor;
    }

    public static final String[] getThemeNames() {
        // Returns the shared array itself, so callers must not change its entries.
        return themeNames;
    }

    public static final boolean isCustomTheme(Context c) {
        return getThemeIndex(c) != 0;
    }
}
