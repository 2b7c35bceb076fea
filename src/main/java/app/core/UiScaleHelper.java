/*
 * Decides whether the TV layout applies and returns a context whose density is adjusted to match.
 * isTvMode reads the "device_mode" preference. scaleContext raises density by 20% on TV. On other
 * devices, unless "ui_scale" is 1, it retargets the smallest screen width and resets font scale.
 * Any exception yields the phone answer or the unchanged context.
 */
package app.core;

import kotlin.jvm.internal.Intrinsics;

import kotlin.ranges.RangesKt;

import android.app.UiModeManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.util.DisplayMetrics;

public final class UiScaleHelper {

    public static final UiScaleHelper instance = new UiScaleHelper();

    private UiScaleHelper() { }

    public static final boolean isTvMode(Context c) {
        Intrinsics.checkNotNullParameter(c, "c");
        boolean result = false;

        try {
            boolean tv;
            // 1 forces the phone layout, 2 forces the TV layout, anything else detects it
            switch(Prefs.getInt2$default(Prefs.instance, c, "device_mode", 0, 4, null)) {
                default:
                    Object svc = c.getSystemService(Context.UI_MODE_SERVICE);
                    UiModeManager tman = null;
                    if (svc instanceof UiModeManager) {
                        tman = (UiModeManager)svc;
                    }

                    // Auto-detection treats the device as a TV when the UI mode is television or
                    // the device has no touchscreen, and returns false otherwise.
                    if ((tman == null || tman.getCurrentModeType() != Configuration.UI_MODE_TYPE_TELEVISION) && c.getPackageManager().hasSystemFeature(PackageManager.FEATURE_TOUCHSCREEN)) {
                        return result;
                    }

                    tv = true;
                    break;
                case 1:
                    tv = false;
                    break;
                case 2:
                    tv = true;
                    break;
            }

            result = tv;
        } catch (Exception _ig) {
        }

        return result;
    }

    public static final Context scaleContext(Context base) {
        Intrinsics.checkNotNullParameter(base, "base");

        try {
            Context ret;
            if (isTvMode(base)) {
                Configuration cfg = new Configuration(base.getResources().getConfiguration());
                // Example: 320 dpi becomes 384, so everything sized in dp draws 20% larger.
                cfg.densityDpi = (int)((float)cfg.densityDpi * 1.2F);
                ret = base.createConfigurationContext(cfg);
            } else {
                int tier = Prefs.getInt2$default(Prefs.instance, base, "ui_scale", 0, 4, null);
                // Tier 1 keeps the system scaling. Every other value, including the default 0,
                // applies the retargeting below.
                if (tier == 1) {
                    ret = base;
                } else {
                    DisplayMetrics dm = base.getResources().getDisplayMetrics();
                    Configuration cfg = new Configuration(base.getResources().getConfiguration());
                    float sw = (float)Math.min(dm.widthPixels, dm.heightPixels);
                    // Density is floored at 100 dpi so the dp width stays finite and the clamp
                    // range below stays usable.
                    float baseDpi = (float) RangesKt.coerceAtLeast(cfg.densityDpi, 100);
                    float swDp = sw / (baseDpi / (float)160);
                    boolean changed = false;
                    // aim for a smallest width of 540dp on tablets and 411dp on phones
                    float tgt;
                    if ((double)swDp >= 600.0) {
                        tgt = 540.0F;
                    } else {
                        tgt = 411.0F;
                    }

                    // Retargets only when the width is more than 12dp off the target. Example:
                    // 1080 px at 480 dpi is 360dp, which is 51dp below 411. The new density is
                    // 1080/411*160 = 420 after truncation, inside the clamp range of 288 to 816.
                    if (Math.abs(swDp - tgt) > 12.0F) {
                        int newDensity = (int)(sw / tgt * (float)160);
                        cfg.densityDpi = RangesKt.coerceIn(newDensity, (int)(baseDpi * 0.6F), (int)(baseDpi * 1.7F));
                        changed = true;
                    }

                    // Any font scale off 1 by more than 0.01 is reset to 1, so the system text
                    // size does not change layouts.
                    if (Math.abs(cfg.fontScale - 1.0F) > 0.01F) {
                        cfg.fontScale = 1.0F;
                        changed = true;
                    }

                    // A new context is created only when something changed; otherwise base is
                    // returned as is.
                    if (changed) {
                        ret = base.createConfigurationContext(cfg);
                    } else {
                        ret = base;
                    }
                }
            }

            Intrinsics.checkNotNull(ret);
            base = ret;
        } catch (Exception _ig) {
        }

        return base;
    }
}
