/*
 * Applies a remotely delivered settings object to the local preferences once per revision. A
 * payload is skipped when it is null, when its rev is 0 or equals the stored remote_rev, or when
 * it has no cfg object. Otherwise each known key present in cfg is clamped or validated and
 * written through PrefsStore. The new rev is stored last, so a failure part way leaves the
 * revision unrecorded and the same payload is applied again when it next arrives.
 */
package app.core;

import android.content.Context;

import com.valrafen.app.UiHelper;

import java.util.HashSet;
import java.util.List;
import java.util.Map;

import kotlin.Pair;
import kotlin.TuplesKt;
import kotlin.collections.CollectionsKt;
import kotlin.collections.MapsKt;
import kotlin.jvm.internal.Intrinsics;
import kotlin.ranges.RangesKt;
import kotlin.text.StringsKt;

import org.json.JSONArray;
import org.json.JSONObject;

public final class RemoteConfigApplier {
    public static final RemoteConfigApplier INSTANCE = new RemoteConfigApplier();

    private RemoteConfigApplier() {
    }

    public static final void applyRemoteConfig(Context c, JSONObject j) {
        if (j == null) {
            return;
        }
        int rev = j.optInt("rev", 0);
        // Sending the same rev again has no effect, even if its cfg differs.
        if (rev == 0 || rev == PrefsStore.getInt2$default(PrefsStore.INSTANCE, c, "remote_rev", 0, 4, null)) {
            return;
        }
        JSONObject cfg = j.optJSONObject("cfg");
        if (cfg == null) {
            return;
        }
        // Integer settings and the highest value each may take.
        Map<String, Integer> limits = MapsKt.mapOf(TuplesKt.to("text", 2), TuplesKt.to("ui_scale", 1), TuplesKt.to("device_mode", 2), TuplesKt.to("bg", 8), TuplesKt.to("aspect", 2), TuplesKt.to("buffer", 2));
        // Values outside the range are clamped rather than rejected: bg 12 is stored as 8 and -3
        // as 0, and a non-integer value reads as 0. Keys absent from cfg keep their current value.
        for (Map.Entry<String, Integer> entry : limits.entrySet()) {
            String key = entry.getKey();
            int max = entry.getValue().intValue();
            if (cfg.has(key)) {
                PrefsStore.INSTANCE.putInt2(c, key, RangesKt.coerceIn(cfg.optInt(key, 0), 0, max));
            }
        }
        List<String> flags = CollectionsKt.listOf("ext", "auto", "h24");
        for (String flag : flags) {
            if (cfg.has(flag)) {
                // A value that is neither a boolean nor the text true or false is stored as false.
                PrefsStore.INSTANCE.putBoolean2(c, flag, cfg.optBoolean(flag, false));
            }
        }
        if (cfg.has("fmt")) {
            // Any format other than exactly "m3u8" is stored as "ts".
            PrefsStore.INSTANCE.putString2(c, "fmt", Intrinsics.areEqual(cfg.optString("fmt"), "m3u8") ? "m3u8" : "ts");
        }
        if (cfg.has("lang")) {
            String lang = cfg.optString("lang");
            LanguageManager languageManager = LanguageManager.instance;
            // The language is set only if it equals the first element of a known language pair; an
            // unknown code is ignored and the current language stays.
            Pair[] languages = languageManager.getLanguages();
            int length = languages.length;
            int i = 0;
            while (true) {
                if (i < length) {
                    if (Intrinsics.areEqual(languages[i].getFirst(), lang)) {
                        languageManager.setLanguage(c, lang);
                        break;
                    }
                    i++;
                } else {
                    break;
                }
            }
        }
        if (cfg.has("pin")) {
            String pin = cfg.optString("pin");
            // Accept an empty PIN or exactly four digits.
            boolean valid = pin.length() == 0;
            if (pin.length() == 4) {
                valid = true;
                for (int k = 0; k < pin.length(); k++) {
                    if (!Character.isDigit(pin.charAt(k))) {
                        valid = false;
                        break;
                    }
                }
            }
            if (valid) {
                PrefsStore.INSTANCE.putString2(c, "pin", pin);
            }
        }
        if (cfg.has("hidden")) {
            // The received list replaces remote_hidden entirely. A value that is not an array
            // stores an empty set, and non-string entries are stored in their text form.
            HashSet<String> hidden = new HashSet<>();
            JSONArray array = cfg.optJSONArray("hidden");
            if (array != null) {
                int count = array.length();
                for (int k = 0; k < count; k++) {
                    hidden.add(array.optString(k));
                }
            }
            PrefsStore.INSTANCE.putStringSet2(c, "remote_hidden", hidden);
        }
        if (cfg.has("welcome")) {
            PrefsStore prefs = PrefsStore.INSTANCE;
            String welcome = cfg.optString("welcome");
            // The welcome text is cut to its first 200 characters before saving.
            prefs.putString2(c, "remote_welcome", StringsKt.take(welcome, 200));
        }
        if (cfg.has("bg_url")) {
            String bgUrl = cfg.optString("bg_url");
            PrefsStore prefs = PrefsStore.INSTANCE;
            // Only values starting with "http", matched case-sensitively (which also admits
            // "https"), are kept; anything else stores an empty string.
            prefs.putString2(c, "remote_bg_url", StringsKt.startsWith(bgUrl, "http", false) ? bgUrl : "");
        }
        if (cfg.has("accent")) {
            PrefsStore prefs = PrefsStore.INSTANCE;
            String accent = cfg.optString("accent");
            prefs.putString2(c, "remote_accent", accent);
            // The accent is written unchecked, and loadAccentColor runs right after the write, so
            // it reads the new value.
            UiHelper.loadAccentColor(c);
        }
        PrefsStore.INSTANCE.putInt2(c, "remote_rev", rev);
    }
}
