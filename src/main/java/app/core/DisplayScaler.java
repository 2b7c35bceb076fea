/*
 * Decides whether the app runs in the TV or the phone layout and builds a Context whose display
 * configuration suits it. isTvMode reads the stored device_mode preference and, when that asks for
 * detection, the system UI mode and the touchscreen feature. wrapContext uses the answer: for TV
 * it enlarges density. For phones, unless ui_scale is 1, it adjusts density so the short screen
 * side lands near a fixed dp width, and it resets font scale.
 */
package app.core;

import android.app.UiModeManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.util.DisplayMetrics;

import kotlin.ranges.RangesKt;

public final class DisplayScaler {
    public static final DisplayScaler INSTANCE = new DisplayScaler();

    private DisplayScaler() {
    }

    public static final boolean isTvMode(Context c) {
        try {
            // 1 forces the phone layout, 2 forces the TV layout, anything else is detected.
            int mode = PrefsStore.getInt2$default(PrefsStore.INSTANCE, c, "device_mode", 0, 4, null);
            if (mode != 1) {
                if (mode != 2) {
                    Object systemService = c.getSystemService(Context.UI_MODE_SERVICE);
                    UiModeManager uiModeManager = systemService instanceof UiModeManager ? (UiModeManager) systemService : null;
                    // In detection, a television UI mode or the lack of a touchscreen means TV;
                    // only a device that reports neither gets the phone layout.
                    if ((uiModeManager == null || uiModeManager.getCurrentModeType() != Configuration.UI_MODE_TYPE_TELEVISION) && c.getPackageManager().hasSystemFeature(PackageManager.FEATURE_TOUCHSCREEN)) {
                        return false;
                    }
                }
                return true;
            }
            return false;
        } catch (Exception unused) {
            // Any failure, such as a preference or service lookup throwing, falls back to the
            // phone layout.
            return false;
        }
    }

    /**
     * The phone layout: true whenever TV mode is off.
     */
    public static final boolean isCompact(Context c) {
        return !isTvMode(c);
    }

    public static final Context wrapContext(Context base) {
        try {
            if (isTvMode(base)) {
                Configuration config = new Configuration(base.getResources().getConfiguration());
                // TV mode raises density by 20 percent, so 320 dpi becomes 384 and every dp-sized
                // view is drawn larger.
                config.densityDpi = (int) (config.densityDpi * 1.2f);
                Context scaled = base.createConfigurationContext(config);
                return scaled;
            }
            // ui_scale 1 keeps the system sizes; 0 and any other value apply the adjustment below.
            if (PrefsStore.getInt2$default(PrefsStore.INSTANCE, base, "ui_scale", 0, 4, null) != 1) {
                boolean changed = false;
                DisplayMetrics metrics = base.getResources().getDisplayMetrics();
                Configuration config = new Configuration(base.getResources().getConfiguration());
                int minSide = Math.min(metrics.widthPixels, metrics.heightPixels);
                // Density is floored at 100 before dividing, so a zero or tiny reading cannot
                // inflate the dp width.
                int density = RangesKt.coerceAtLeast(config.densityDpi, 100);
                float scale = density / 160.0f;
                float widthDp = minSide / scale;
                // Target width in dp: tablet-sized screens get 540, others 411.
                float targetDp = widthDp >= 600.0f ? 540.0f : 411.0f;
                // Gaps of up to 12 dp are left alone. A 1080 px short side at 420 dpi is about 411
                // dp, so density is kept. At 480 dpi it is 360 dp, and density becomes 1080 / 411
                // * 160, about 420.
                if (Math.abs(widthDp - targetDp) > 12.0f) {
                    float ratio = minSide / targetDp;
                    // The new density stays within 60 to 170 percent of the current one, which
                    // limits how far layouts shrink or grow.
                    config.densityDpi = RangesKt.coerceIn((int) (ratio * 160.0f), (int) (0.6f * density), (int) (density * 1.7f));
                    changed = true;
                }
                // A user font scale other than 1 is reset to 1, so text size follows only the
                // density chosen here.
                if (Math.abs(config.fontScale - 1.0f) > 0.01f) {
                    config.fontScale = 1.0f;
                    changed = true;
                }
                // When nothing changed, the original context is returned instead of a new one.
                if (changed) {
                    return base.createConfigurationContext(config);
                }
            }
            return base;
        } catch (Exception unused) {
            return base;
        }
    }
}
