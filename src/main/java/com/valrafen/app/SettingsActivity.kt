/*
 * Builds a settings screen entirely in code: a header with a back arrow and a centred title, a
 * scrollable grid of action tiles, and a footer showing the device MAC address. Each tile wraps a
 * lambda, and most of them open a single-choice dialog through showChoiceDialog and write the
 * picked index, or a value mapped from it, to PrefsStore under a short key. Tiles whose label is
 * in the "remote_hidden" set or in the UpdateMenuItems keywords are dropped before layout. Update
 * checks and category loading run on background threads and post their results back with
 * runOnUiThread. attachBaseContext routes the base context through DisplayScaler before any
 * resources are read.
 */
package com.valrafen.app

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.text.InputType
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ScrollView
import app.core.ActionItem
import app.core.AppUtils
import app.core.DeviceIdentity
import app.core.DisplayScaler
import app.core.LanguageManager
import app.core.PrefsStore
import app.core.SafeDialogBuilder
import app.core.CounterState
import app.core.ThemeSettings
import app.core.TrialManager
import app.core.UpdateMenuItems
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class SettingsActivity : Activity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        applyFullscreen()

        val root = LinearLayout(this)
        root.orientation = LinearLayout.VERTICAL
        root.background = createAccentGradient()
        // Padding is given in dp and converted with dpToPx, so spacing follows screen density.
        root.setPadding(dpToPx(this, 24), dpToPx(this, 10), dpToPx(this, 24), dpToPx(this, 10))

        // A FrameLayout lets the back arrow sit at the start edge while the title is centred
        // across the full width, so the title stays centred whatever the arrow's width.
        val title = FrameLayout(this)
        val back = createTextView("←", 30f)
        back.setPadding(dpToPx(this, 8), 0, dpToPx(this, 16), 0)
        back.isClickable = true
        back.isFocusable = true
        // The clicked view is passed only to match the listener signature; onBackClicked just
        // finishes the activity.
        back.setOnClickListener { onBackClicked(this, it) }
        title.addView(
            back,
            FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT,
                Gravity.CENTER_VERTICAL or Gravity.START
            )
        )
        title.addView(
            createTextView("Settings", 24f),
            FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT,
                Gravity.CENTER
            )
        )
        root.addView(title, createLayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))

        // Entries in this set are compared with ActionItem labels in the filter below, so they
        // must match the exact English label text.
        val hidden = PrefsStore.getStringSet2(this, "remote_hidden")

        // The order of this list is the tile order, and rows of four are filled left to right;
        // each ActionItem holds an icon, a label and the lambda run on click.
        val all = listOf(
            ActionItem("➕", "Add Playlist") { startActivity(Intent(this, AddPlaylistActivity::class.java)) },
            ActionItem("🔒", "Parental Control") { onParentalControlClicked() },
            ActionItem("📋", "Change Playlist") { startActivity(Intent(this, PlaylistsActivity::class.java).putExtra("pick", true)) },
            ActionItem("🔠", "Change Layout") {
                // The stored index is also the preselected radio item; the default of 1 preselects
                // "Medium" when nothing has been saved.
                showChoiceDialog("Text size", arrayOf("Small", "Medium", "Large"), PrefsStore.getInt2(this, "text", 1)) {
                    PrefsStore.putInt2(this, "text", it)
                }
            },
            ActionItem("🚫", "Hide Live Categories") { loadCategories("live", "Hide Live Categories") },
            ActionItem("🚫", "Hide Vod Categories") { loadCategories("movies", "Hide Vod Categories") },
            ActionItem("🚫", "Hide Series Categories") { loadCategories("series", "Hide Series Categories") },
            ActionItem("🗑", "Clear History Movies") { PrefsStore.clearRecent(this, "movies"); showToast(this, "History cleared") },
            ActionItem("🗑", "Clear History Series") { PrefsStore.clearRecent(this, "series"); showToast(this, "History cleared") },
            ActionItem("🗑", "Clear History Live") { PrefsStore.clearRecent(this, "live"); showToast(this, "History cleared") },
            ActionItem("⭐", "Clear Favorites") {
                // Asks for confirmation first; on Clear, favorites are overwritten with an empty
                // set under "fav" rather than the key being removed.
                SafeDialogBuilder(this)
                    .setTitle("Clear favorites?")
                    .setPositiveButton("Clear") { _, _ -> PrefsStore.putStringSet2(this, "fav", emptySet<String>()); showToast(this, "Favorites cleared") }
                    .setNegativeButton("Cancel", null)
                    .show()
            },
            ActionItem("📡", "Live Stream Format") { showChoiceDialog("Live stream format", arrayOf("TS", "M3U8"), if (PrefsStore.getString2(this, "fmt", "ts") == "m3u8") 1 else 0) { PrefsStore.putString2(this, "fmt", if (it == 1) "m3u8" else "ts") } },
            ActionItem("▶", "External players") { showChoiceDialog("Player", arrayOf("Built-in player", "External player"), if (PrefsStore.getBoolean2(this, "ext", false)) 1 else 0) { PrefsStore.putBoolean2(this, "ext", it == 1) } },
            ActionItem("✨", "Auto Play") { showChoiceDialog("Auto play last channel", arrayOf("Off", "On"), if (PrefsStore.getBoolean2(this, "auto", false)) 1 else 0) { PrefsStore.putBoolean2(this, "auto", it == 1) } },
            ActionItem("🕒", "Time Format") { showChoiceDialog("Time format", arrayOf("12 hour", "24 hour"), if (PrefsStore.getBoolean2(this, "h24", true)) 1 else 0) { PrefsStore.putBoolean2(this, "h24", it == 1) } },
            ActionItem("🖥", "Aspect Ratio") { showChoiceDialog("Aspect ratio", arrayOf("Fit", "Fill", "Zoom"), PrefsStore.getInt2(this, "aspect", 0)) { PrefsStore.putInt2(this, "aspect", it) } },
            ActionItem("📶", "Buffer") { showChoiceDialog("Buffer size", arrayOf("Low (fast start)", "Normal", "High (weak internet)"), PrefsStore.getInt2(this, "buffer", 1)) { PrefsStore.putInt2(this, "buffer", it) } },
            ActionItem("🔁", "Playlist Refresh") { showChoiceDialog(LanguageManager.translate("Playlist refresh") + "\n" + LanguageManager.translate("Last update") + ": " + formatLastUpdate(), arrayOf("Every app start", "Every 12 hours", "Every 24 hours", "Manual (Reload button)"), PrefsStore.getInt2(this, "refresh", 2)) { PrefsStore.putInt2(this, "refresh", it); ContentCache.reset() } },
            ActionItem("🧹", "Clear Saved Playlists") { runCatching { ListDatabase.Companion.obtain(this).clearAll() }; ContentCache.reset(); showToast(this, "Saved playlists cleared") },
            ActionItem("📺", "Device Mode") {
                // Index 0 is Auto, 1 Phone and 2 TV/Box, stored as is under "device_mode".
                showChoiceDialog("Device mode", arrayOf("Auto", "Phone", "Android TV / Box"), PrefsStore.getInt2(this, "device_mode", 0)) {
                    PrefsStore.putInt2(this, "device_mode", it)
                    // recreate() rebuilds the activity, so onCreate and attachBaseContext run
                    // again and the new mode shows at once.
                    recreate()
                }
            },
            ActionItem("📐", "Interface size") {
                // Index 0 is Auto and 1 is System; the value only takes effect on recreation,
                // because the scaling wrapper is applied in attachBaseContext.
                showChoiceDialog("Interface size", arrayOf("Auto (same on all screens)", "System"), PrefsStore.getInt2(this, "ui_scale", 0)) {
                    PrefsStore.putInt2(this, "ui_scale", it)
                    recreate()
                }
            },
            ActionItem("🌓", "Theme") { showChoiceDialog("Theme", ThemeSettings.getThemeNames(), ThemeSettings.getThemeIndex(this)) { PrefsStore.putInt2(this, "theme", it) } },
            ActionItem("🎨", "Background") { showChoiceDialog("Home background", backgroundPatterns, PrefsStore.getInt2(this, "bg", 0)) { PrefsStore.putInt2(this, "bg", it) } },
            ActionItem("🔄", "Check for Updates") { checkForUpdates() },
            ActionItem("🌐", "Language") {
                // Each language entry is a pair: the first element is compared with the saved code
                // and the second is shown as the label.
                val langs = LanguageManager.getLanguages()
                // indexOfFirst returns -1 when the saved code is not in the list; coerceAtLeast(0)
                // then preselects the first language instead.
                showChoiceDialog("Language", langs.map { it.second as String }.toTypedArray(), langs.indexOfFirst { it.first == LanguageManager.getSavedCode(this) }.coerceAtLeast(0)) {
                    // Looks up the language list again by the picked index, which relies on the
                    // list keeping the same order it had when the dialog was built.
                    LanguageManager.setLanguage(this, LanguageManager.getLanguages()[it].first as String)
                    recreate()
                }
            },
            ActionItem("📱", "Device Info") { showDeviceInfoDialog() },
            ActionItem("ℹ", "About") { SafeDialogBuilder(this).setTitle("Vision 4K Pro v${AppUtils.getAppVersion(this)}").setMessage(getDisclaimer()).setPositiveButton("OK", null).show() },
            ActionItem("😴", "Sleep Timer") {
                // labels and values are parallel arrays: labels[i] describes values[i] minutes.
                val labels = arrayOf("Off", "15 minutes", "30 minutes", "60 minutes", "90 minutes", "120 minutes")
                val values = intArrayOf(0, 15, 30, 60, 90, 120)
                // If the stored count is not one of the values, for example 45, indexOf gives -1
                // and the dialog preselects Off.
                showChoiceDialog("Sleep timer", labels, values.indexOf(CounterState.instance.count).coerceAtLeast(0)) {
                    CounterState.instance.count = values[it]
                    // Stores an absolute deadline in epoch milliseconds: picking 30 at time T
                    // stores T + 1,800,000, and Off stores 0. The 60_000L literal keeps the
                    // multiplication in Long.
                    CounterState.instance.timestamp = if (values[it] == 0) 0L else System.currentTimeMillis() + values[it] * 60_000L
                    // The chosen minute count is substituted into the translated template.
                    showToast(this, if (values[it] == 0) "Sleep timer off" else LanguageManager.format("App will close in %s minutes", values[it]))
                }
            },
            ActionItem("💬", "Contact / Renew") { openRenewalRequest(this) }
        )

        // Matching is on exact label strings, so renaming a label here changes which hide rules
        // apply to it.
        val visible = all.filterNot { UpdateMenuItems.getKeywords().contains(it.label) || hidden.contains(it.label) }

        val grid = LinearLayout(this)
        grid.orientation = LinearLayout.VERTICAL
        // chunked(4) splits the items into rows; 10 visible items give rows of 4, 4 and 2.
        visible.chunked(4).forEach { row ->
            val line = LinearLayout(this)
            line.orientation = LinearLayout.HORIZONTAL
            // Every row always gets four cells, and a short final row is padded with empty Views.
            // A row of 2 gets 2 blanks, so its tiles keep the same width as in full rows.
            repeat(4) { index ->
                val params = createLayoutParams(0, dpToPx(this, 64), 1f)
                params.setMargins(dpToPx(this, 5), dpToPx(this, 5), dpToPx(this, 5), dpToPx(this, 5))
                if (index < row.size) {
                    val item = row[index]
                    // item.run() invokes the lambda stored in the ActionItem.
                    line.addView(createMenuItem(item.icon, item.label, 22f, 15f, true) { item.run() }, params)
                } else {
                    line.addView(View(this), params)
                }
            }
            grid.addView(line, createLayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
        }
        val scroll = ScrollView(this)
        scroll.addView(grid)
        // A height of 0 with weight 1 makes the scroll view take all the vertical space left
        // between the header and the footer, which keeps the footer pinned at the bottom.
        val scrollParams = createLayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f)
        scrollParams.topMargin = dpToPx(this, 8)
        root.addView(scroll, scrollParams)
        val footer = createTextView(LanguageManager.translate("Mac Address") + ": " + DeviceIdentity.getMacAddress(this), 22f, Color.WHITE, true)
        footer.gravity = Gravity.CENTER
        footer.setPadding(0, dpToPx(this, 6), 0, dpToPx(this, 6))
        root.addView(footer, createLayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
        setContentView(root)
    }

    /**
     * The View is ignored, and the activity argument is always this at the single call site.
     */
    private fun onBackClicked(activity: SettingsActivity, @Suppress("UNUSED_PARAMETER") unusedView: View) {
        activity.finish()
    }

    /**
     * When no PIN is stored, goes straight to setting one; otherwise promptPin has to succeed
     * before the change/remove menu appears.
     */
    private fun onParentalControlClicked() {
        val pin = PrefsStore.getString2(this, "pin", "")
        // An empty stored value is treated as no PIN, which is also what Remove writes.
        if (pin.isEmpty()) {
            showPinDialog()
        } else {
            promptPin {
                // Passing -1 means no item is preselected; index 0 changes the PIN, and any other
                // pick removes it.
                showChoiceDialog("Parental Control", arrayOf("Change PIN", "Remove PIN"), -1) {
                    if (it == 0) showPinDialog() else {
                        PrefsStore.putString2(this, "pin", "")
                        showToast(this, "PIN removed")
                    }
                }
            }
        }
    }

    /**
     * Both network calls block, so they run on a plain thread and only UI work is posted back.
     */
    private fun checkForUpdates(){
        showToast(this,"Checking...")
        Thread{
            val notice=ActivationApi.fetchNotice()
            // ActivationApi.appVersion and apkLink are read only after activate returns, so this
            // order must be kept.
            ActivationApi.activate(this)
            // The activation server's version wins when it is newer and has a download link
            val useRemote=AppUtils.isNewerVersion(ActivationApi.appVersion,AppUtils.getAppVersion(this))&&!ActivationApi.apkLink.isBlank()
            // Falls back to the notice's version and link, which become empty strings when notice
            // is null.
            val ver=if(useRemote) ActivationApi.appVersion else notice?.latest.orEmpty()
            val url=if(useRemote) ActivationApi.apkLink else notice?.apk.orEmpty()
            runOnUiThread{
                // The activity may have closed while the thread ran; in that case no UI is shown.
                if(isFinishing)return@runOnUiThread
                // When neither source produced anything, the check counts as failed, and the toast
                // tells a network error apart from being offline.
                if(notice==null&&ActivationApi.appVersion.length==0){
                    showToast(this,if(isNetworkAvailable(this)) "Could not check for updates" else "No internet connection")
                    return@runOnUiThread
                }
                // The dialog appears only with a non-blank link and a strictly newer version; for
                // example, 2.1 against an installed 2.0 offers the update, while 2.0 against 2.0
                // shows the up-to-date toast.
                if(!url.isBlank()&&AppUtils.isNewerVersion(ver,AppUtils.getAppVersion(this))){
                    SafeDialogBuilder(this)
                        .setTitle("Update available")
                        .setMessage("Version $ver is available.")
                        .setPositiveButton("Update"){_,_->try{startActivity(Intent(Intent.ACTION_VIEW,Uri.parse(url)))}catch(_:Exception){}}
                        .setNegativeButton("Later",null)
                        .show()
                }else{
                    showToast(this,LanguageManager.format("You have the latest version (v%s)",AppUtils.getAppVersion(this)))
                }
            }
        }.start()
    }
    /**
     * Shared helper for single-choice dialogs. Picking an item calls onPick with its index;
     * closing the dialog without picking calls nothing, so no setting changes.
     */
    private fun showChoiceDialog(
        title: String,
        items: Array<String>,
        selected: Int,
        onPick: (Int) -> Unit
    ) {
        SafeDialogBuilder(this)
            .setTitle(title)
            .setSingleChoiceItems(items, selected) { dialog, which ->
                onPick(which)
                // Dismissal comes after onPick, so callbacks such as recreate() run first.
                dialog.dismiss()
            }
            .show()
    }

    private fun showDeviceInfoDialog() {
        // The active panel may be null, in which case the playlist line shows the translated
        // "none".
        val playlist = PanelStore.getActivePanel(this)
        val info = buildString {
            append("MAC: ").append(DeviceIdentity.getMacAddress(this@SettingsActivity)).append('\n')
            append("Key: ").append(DeviceIdentity.getAp4kCode(this@SettingsActivity)).append('\n')
            append(LanguageManager.translate("Version")).append(": ").append(AppUtils.getAppVersion(this@SettingsActivity)).append('\n')
            append(LanguageManager.translate("Activation until")).append(": ").append(TrialManager.getExpiryDate(this@SettingsActivity)).append('\n')
            append(LanguageManager.translate("Playlist")).append(": ")
                .append(playlist?.name ?: LanguageManager.translate("none")).append('\n')
            append(LanguageManager.translate("Last update")).append(": ").append(formatLastUpdate()).append('\n')
            append("Audio FFmpeg: ").append(if (isFfmpegAvailable()) "ON" else "OFF")
        }
        SafeDialogBuilder(this)
            .setTitle("Device info")
            .setMessage(info)
            .setPositiveButton("OK", null)
            .show()
    }

    /**
     * Probes two optional decoder classes by reflection and calls each one's static isAvailable.
     * Any failure, such as a missing class, a missing method or a bad cast, counts as false, and
     * the result is true if either class reports available.
     */
    private fun isFfmpegAvailable(): Boolean {
        return listOf(
            "io.github.anilbeesetti.nextlib.media3ext.ffdecoder.FfmpegLibrary",
            "androidx.media3.decoder.ffmpeg.FfmpegLibrary"
        ).any { className ->
            runCatching {
                Class.forName(className)
                    .getMethod("isAvailable")
                    .invoke(null) as Boolean
            }.getOrDefault(false)
        }
    }

    private fun formatLastUpdate(): String {
        val playlist = PanelStore.getActivePanel(this) ?: return LanguageManager.translate("never")
        // Database errors fall back to 0, which is then shown as "never".
        val last = runCatching { ListDatabase.Companion.obtain(this).getLatestTimestamp(playlist.cacheKey) }.getOrDefault(0L)
        // The fixed day.month.year 24-hour pattern with Locale.US keeps the output format the same
        // whatever language the app uses.
        return if (last <= 0L) LanguageManager.translate("never") else SimpleDateFormat("dd.MM.yyyy HH:mm", Locale.US).format(Date(last))
    }

    private fun showPinDialog() {
        val input = EditText(this)
        input.hint = LanguageManager.translate("New 4-digit PIN")
        // Number-password input shows a digit keyboard and masks what is typed.
        input.inputType = InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_VARIATION_PASSWORD
        SafeDialogBuilder(this)
            .setTitle("Set PIN")
            .setMessage("Adult categories (xxx, adult, 18+) will ask for this PIN.")
            .setView(input)
            .setPositiveButton("Save") { _, _ ->
                val pin = input.text.toString()
                // The only check on save is a length of exactly four; any other length is rejected
                // with a toast and nothing is stored.
                if (pin.length == 4) {
                    PrefsStore.putString2(this, "pin", pin)
                    showToast(this, "PIN saved")
                } else {
                    showToast(this, "PIN must be 4 digits")
                }
            }
            .setNegativeButton("Cancel", null)
            .show()
    }

    /**
     * type is both the ContentCache content type and the suffix of the preference key, so "live"
     * reads and writes "hide_live".
     */
    private fun loadCategories(type: String, title: String) {
        // Without an active playlist there is nothing to load, so the method returns before
        // starting a thread.
        val playlist = PanelStore.getActivePanel(this) ?: run {
            showToast(this, "Add a playlist first")
            return
        }
        showToast(this, "Loading categories...")
        Thread {
            // Load failures become an empty list and are reported as "No categories found"; only
            // the first element of the loaded pair is used.
            val list = runCatching { ContentCache.load(playlist, type).first }.getOrDefault(emptyList())
            runOnUiThread {
                if (list.isEmpty()) {
                    showToast(this, "No categories found")
                } else {
                    val names = list.map { it.name }.toTypedArray()
                    val set = PrefsStore.getStringSet2(this, "hide_$type")
                    // checked starts from the saved set and is updated in place by each click.
                    // Save replaces the whole set with the checked names, so saved names no longer
                    // present in the playlist are dropped.
                    val checked = names.map { set.contains(it) }.toBooleanArray()
                    SafeDialogBuilder(this)
                        .setTitle(title)
                        .setMultiChoiceItems(names, checked) { _, index, isChecked ->
                            checked[index] = isChecked
                        }
                        .setPositiveButton("Save") { _, _ ->
                            PrefsStore.putStringSet2(this, "hide_$type", names.filterIndexed { index, _ -> checked[index] }.toHashSet())
                        }
                        .setNegativeButton("Cancel", null)
                        .show()
                }
            }
        }.start()
    }

    /**
     * The base context is wrapped before super is called, so this activity's resources and display
     * metrics come from DisplayScaler's context; this is why the scale and mode choices call
     * recreate().
     */
    override fun attachBaseContext(newBase: Context) {
        super.attachBaseContext(DisplayScaler.wrapContext(newBase))
    }
}
