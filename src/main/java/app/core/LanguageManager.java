/*
 * Chooses a UI language and translates English strings through a table loaded from a JSON asset.
 * initLanguage picks the saved code, else the system language, else English. loadStrings records
 * that code and publishes the table in the shared volatile strings map. translate and format look
 * strings up in it and fall back to their English input. setLanguage saves a code and reruns the
 * same choice.
 */
package app.core;

import kotlin.Pair;
import kotlin.TuplesKt;

import kotlin.collections.MapsKt;
import kotlin.collections.SetsKt;

import kotlin.io.CloseableKt;
import kotlin.io.TextStreamsKt;

import kotlin.jvm.internal.Intrinsics;

import kotlin.text.Charsets;

import android.content.Context;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;

public final class LanguageManager {

    public static final LanguageManager instance = new LanguageManager();

    private LanguageManager() { }

    public static final Pair[] getLanguages() {
        return languages;
    }

    /**
     * Pairs a language code with its native name. The first entry has an empty code and stands for
     * automatic choice.
     */
    private static final Pair<String, String>[] languages = new Pair[] { TuplesKt.to("", "Auto"), TuplesKt.to("en", "English"), TuplesKt.to("sq", "Shqip"), TuplesKt.to("it", "Italiano"), TuplesKt.to("ar", "العربية"), TuplesKt.to("fr", "Français"), TuplesKt.to("es", "Español"), TuplesKt.to("de", "Deutsch"), TuplesKt.to("tr", "Türkçe"), TuplesKt.to("pt", "Português"), TuplesKt.to("ru", "Русский") };
    /**
     * "" is not in this set, so the Auto choice falls through to the system language.
     */
    private static final Set<String> supportedCodes = SetsKt.setOf(new String[] { "en", "sq", "it", "ar", "fr", "es", "de", "tr", "pt", "ru" });
    private static volatile String currentCode = "en";
    private static volatile Map<String, String> strings = MapsKt.emptyMap();

    public static final String getCurrentCode() {
        return currentCode;
    }

    public static final void initLanguage(Context c) {
        Intrinsics.checkNotNullParameter(c, "c");
        String savedCode = getSavedCode(c);
        String code;
        // For example, a saved "de" is used directly. A saved "" or "xx" falls to the system
        // language, and a system language of "ja" ends as "en".
        if (savedCode.length() <= 0 || !LanguageManager.supportedCodes.contains(savedCode)) {
            String systemLang = "en";
            try {
                systemLang = Locale.getDefault().getLanguage();
            } catch (Exception _ig) {
            }
            code = LanguageManager.supportedCodes.contains(systemLang) ? systemLang : "en";
        } else {
            code = savedCode;
        }

        loadStrings(c, code);
    }

    private static final void loadStrings(Context c, String code) {
        // The code is recorded before loading, so currentCode reflects the choice even when the
        // asset fails to load and the table stays empty.
        LanguageManager.currentCode = code;
        // English is the built-in language and needs no translation table
        if (Intrinsics.areEqual(code, "en")) {
            LanguageManager.strings = MapsKt.emptyMap();
            return;
        }

        try {
            // Reads assets/lang/<code>.json as one flat object. A missing file or invalid JSON
            // leaves an empty table, so every string shows untranslated.
            InputStream stream = c.getApplicationContext().getAssets().open("lang/" + code + ".json");
            Intrinsics.checkNotNullExpressionValue(stream, "open(...)");
            InputStreamReader streamReader = new InputStreamReader(stream, Charsets.UTF_8);
            BufferedReader reader = new BufferedReader(streamReader, 8192);

            String raw;
            try {
                raw = TextStreamsKt.readText(reader);
            } catch (Throwable t) {
                // The reader is closed on the failure path and on the success path. The failure
                // path rethrows the original error.
                CloseableKt.closeFinally(reader, t);
                throw t;
            }
            CloseableKt.closeFinally(reader, null);

            JSONObject obj = new JSONObject(raw);
            Map map = new HashMap(obj.length() * 2);
            Iterator keys = obj.keys();

            while (keys.hasNext()) {
                String key = (String) keys.next();
                Intrinsics.checkNotNull(key);
                String value = obj.getString(key);
                Intrinsics.checkNotNullExpressionValue(value, "getString(...)");
                map.put(key, value);
            }

            // A fully built map is assigned in one step, so readers on other threads see either
            // the old table or the new one.
            LanguageManager.strings = map;
        } catch (Throwable _ig2) {
            LanguageManager.strings = MapsKt.emptyMap();
        }
    }

    public static final String getSavedCode(Context c) {
        Intrinsics.checkNotNullParameter(c, "c");
        return Prefs.instance.getString2(c, "lang", "");
    }

    public static final void setLanguage(Context c, String code) {
        Intrinsics.checkNotNullParameter(c, "c");
        Intrinsics.checkNotNullParameter(code, "code");
        // The code is saved before initLanguage runs, so it reads the new value back. An
        // unsupported code stays stored but is replaced by the system-language choice.
        Prefs.instance.putString2(c, "lang", code);
        initLanguage(c);
    }

    public static final String translate(String s) {
        Intrinsics.checkNotNullParameter(s, "s");
        if (!LanguageManager.strings.isEmpty()) {
            String translated = (String) LanguageManager.strings.get(s);
            if (translated != null) {
                return translated;
            }
        }

        return s;
    }

    /**
     * Translates the pattern and then formats it with Locale.US. If formatting throws, for example
     * when a translated pattern's placeholders do not fit the arguments, the untranslated fmt is
     * returned unformatted. Example: format("%d items", 3) with no table gives "3 items".
     */
    public static final String format(String fmt, Object... a) {
        Intrinsics.checkNotNullParameter(fmt, "fmt");
        Intrinsics.checkNotNullParameter(a, "a");

        try {
            Locale locale = Locale.US;
            String pattern = translate(fmt);
            String formatted = String.format(locale, pattern, Arrays.copyOf(a, a.length));
            Intrinsics.checkNotNullExpressionValue(formatted, "format(...)");
            fmt = formatted;
        } catch (Exception _ig) {
        }
        return fmt;
    }


}
