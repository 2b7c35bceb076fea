/*
 * Builds and runs the main menu screen: a code-built layout of focusable tiles for live content,
 * movies, series, account, playlists, settings, reload and exit. On creation it sends the user to
 * the playlist picker if there is no active panel. Otherwise it builds the layout and starts a
 * background thread that fetches the notice, runs activation, updates the stored panels and then
 * shows the startup dialogs on the UI thread. While the screen is resumed, a main-looper runnable
 * re-checks activation and playlists every six seconds, and a single syncing flag stops two such
 * checks from overlapping. buildLayout records the appearance settings it used, and onResume
 * compares that record with current preferences to decide whether to recreate the screen.
 */
package com.valrafen.app

import android.app.Activity
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.RippleDrawable
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import app.core.ActivityTransitions
import app.core.AppConfig
import app.core.AppUtils
import app.core.DeviceIdentity
import app.core.DisplayScaler
import app.core.ImageLoader
import app.core.LanguageManager
import app.core.PatternView
import app.core.PrefsStore
import app.core.ResourceIds
import app.core.SafeDialogBuilder
import app.core.ThemeSettings
import app.core.TrialManager
import org.json.JSONObject

class HomeActivity : Activity() {

    /**
     * Placeholder label in the top-right corner; updateActivationText fills in the expiry date
     * whenever activation state may have changed.
     */
    private var activationText: TextView? = null
    private val handler = Handler(Looper.getMainLooper())
    /**
     * True while a syncPlaylists thread is running; checkPlaylistChanges skips new checks until
     * its finally block clears the flag.
     */
    private var syncing = false
    /**
     * The -1 means buildLayout has not run yet; onResume only compares appearance settings once
     * this is 0 or more.
     */
    private var backgroundMode = -1
    private var themeMode = -1
    private var languageTag = ""
    /**
     * Packed as device_mode * 10 + ui_scale, so device_mode 1 with ui_scale 2 is stored as 12; a
     * change to either value changes the sum.
     */
    private var deviceScale = -1

    // Periodically checks the server for playlist changes while the screen is visible
    private val refreshTask: Runnable = object : Runnable {
        // onResume posts the first run after 4000 ms, and each run then re-posts itself after 6000
        // ms until onPause removes it.
        override fun run() {
            checkPlaylistChanges()
            handler.postDelayed(this, 6000L)
        }
    }

    override fun attachBaseContext(newBase: Context) {
        // The context returned by DisplayScaler.wrapContext becomes this activity's base context,
        // so resources and display metrics read later come from it.
        super.attachBaseContext(DisplayScaler.wrapContext(newBase))
    }

    override fun onCreate(savedState: Bundle?) {
        super.onCreate(savedState)
        applyFullscreen()
        // Without an active panel the menu has nothing to open, so the picker is started and this
        // activity finishes before any layout is built.
        if (PanelStore.getActivePanel(this) == null) {
            startActivity(Intent(this, PlaylistsActivity::class.java).putExtra("pick", true))
            finish()
            return
        }
        buildLayout()
        updateActivationText()
        // Runs on a plain thread because fetchNotice and activate are called synchronously and the
        // main thread must not block on them; UI work comes back through runOnUiThread.
        Thread { checkRemoteState(this) }.start()
    }

    override fun onResume() {
        super.onResume()
        applyFullscreen()
        // When enforceExpiry returns true, the rest of resume is skipped, so no refresh is
        // scheduled and no recreate happens.
        if (enforceExpiry(this)) return
        // Removing pending callbacks first keeps a single refresh chain; otherwise every resume
        // would start another six-second loop.
        handler.removeCallbacks(refreshTask)
        handler.postDelayed(refreshTask, 4000L)
        // Rebuild the screen when appearance settings changed elsewhere
        if (backgroundMode >= 0 &&
            (backgroundMode != PrefsStore.getInt2(this, "bg", 0) ||
                themeMode != ThemeSettings.getThemeIndex(this) ||
                deviceScale != PrefsStore.getInt2(this, "device_mode", 0) * 10 + PrefsStore.getInt2(this, "ui_scale", 0) ||
                languageTag != LanguageManager.getCurrentCode())
        ) {
            // Rebuilds the activity so buildLayout runs again with the new background, theme,
            // scale or language.
            recreate()
        }
    }

    override fun onPause() {
        super.onPause()
        handler.removeCallbacks(refreshTask)
    }

    override fun onBackPressed() {
        // Back never finishes the screen directly; the user has to confirm in the exit dialog.
        confirmExit()
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        // The menu key opens settings and consumes the event; other keys fall through to the
        // default handling.
        if (keyCode == KeyEvent.KEYCODE_MENU) {
            startActivity(Intent(this, SettingsActivity::class.java))
            return true
        }
        return super.onKeyDown(keyCode, event)
    }

    /**
     * Builds the whole view tree in code. Decorations are added first so that the activation
     * label, the tile row and the version label added later are drawn on top of them.
     */
    private fun buildLayout() {
        val gap = dpToPx(this, 10)
        val displayWidth = resources.displayMetrics.widthPixels
        val root = FrameLayout(this)
        root.setBackground(createAccentGradient())
        root.setPadding(
            dpToPx(this, 28),
            dpToPx(this, 10),
            dpToPx(this, 28),
            dpToPx(this, 8)
        )
        root.setClipToPadding(false)
        root.setClipChildren(false)

        // Snapshot of the settings that onResume compares later; it must use the same formulas as
        // the check in onResume, or the screen would recreate itself on every resume.
        backgroundMode = PrefsStore.getInt2(this, "bg", 0)
        themeMode = ThemeSettings.getThemeIndex(this)
        languageTag = LanguageManager.getCurrentCode()
        deviceScale = PrefsStore.getInt2(this, "device_mode", 0) * 10 + PrefsStore.getInt2(this, "ui_scale", 0)

        // A custom theme replaces the accent gradient and ignores the bg preference entirely;
        // theme index 2 picks the first gradient and glow set, any other custom index picks the
        // second.
        if (ThemeSettings.isCustomTheme(this)) {
            val isBlack = ThemeSettings.getThemeIndex(this) == 2
            root.setBackground(
                GradientDrawable(
                    GradientDrawable.Orientation.TOP_BOTTOM,
                    if (isBlack) intArrayOf(-787201, -2099715, -3543816)
                    else intArrayOf(-1294, -135459, -1837583, -3150094)
                )
            )
            if (isBlack) {
                addRings(root, displayWidth, 1496897232, 0.9f, 0.05f, 1074701801, 0.10f, 0.95f)
            } else {
                addRings(root, displayWidth, -2130717014, 0.92f, 0.02f, 1383652562, 0.04f, 0.55f)
            }
        } else {
            // Modes 0 to 7 each add one kind of decoration; any other stored value leaves only the
            // gradient.
            when (backgroundMode) {
                0 -> addDecorCircles(root, displayWidth)
                1 -> addRings(root, displayWidth, 1122322509, 0.18f, 0.30f, 944140006, 0.88f, 0.92f)
                2 -> root.addView(PatternView(this, 0), fullSizeParams())
                3 -> addRings(root, displayWidth, 974767013, 0.15f, 0.85f, 982146293, 0.85f, 0.15f)
                4 -> addRings(root, displayWidth, 1174374973, 0.90f, 0.10f, 987116395, 0.10f, 0.90f)
                5 -> addRings(root, displayWidth, 975354086, 0.80f, 0.20f, 1077631963, 0.20f, 0.85f)
                6 -> root.addView(PatternView(this, 1), fullSizeParams())
                7 -> root.addView(PatternView(this, 2), fullSizeParams())
            }
        }

        val bg = PrefsStore.getString2(this, "remote_bg_url", "")
        // A remote image is laid over whatever decoration was added, at 45% opacity so the
        // decoration still shows through.
        if (bg.startsWith("http")) {
            val image = ImageView(this)
            image.setScaleType(ImageView.ScaleType.CENTER_CROP)
            image.setAlpha(0.45f)
            root.addView(image, fullSizeParams())
            ImageLoader.load(bg, image)
        }

        activationText = createTextView(
            this,
            "Activation valid until: ...",
            13f,
            if (ThemeSettings.isCustomTheme(this)) ThemeSettings.getDefaultThemeColor() else colorSlate
        )
        activationText!!.setPadding(
            dpToPx(this, 14),
            dpToPx(this, 5),
            dpToPx(this, 14),
            dpToPx(this, 5)
        )
        activationText!!.setBackground(
            createRoundedBackground(
                this,
                if (ThemeSettings.isCustomTheme(this)) 0xCCFFFFFF.toInt() else 0x26FFFFFF,
                14
            )
        )
        val activationParams = FrameLayout.LayoutParams(-2, -2)
        activationParams.gravity = Gravity.TOP or Gravity.END
        root.addView(activationText, activationParams)

        val row = LinearLayout(this)
        row.setOrientation(LinearLayout.HORIZONTAL)
        row.setGravity(Gravity.CENTER_VERTICAL)
        row.setClipChildren(false)
        row.setClipToPadding(false)
        // This width is given to the tile block, not to the logo; the logo takes the remaining row
        // width through its weight. Example at 1920 px wide where 112 dp is 112 px: (1920 - 112) *
        // 0.7 = 1265, which is then capped at the px value of 640 dp.
        val logoWidth = Math.min(((displayWidth - dpToPx(this, 112)) * 0.7).toInt(), dpToPx(this, 640))

        val logo = ImageView(this)
        logo.setImageResource(ResourceIds.resourceId)
        logo.setAdjustViewBounds(true)
        logo.setScaleType(ImageView.ScaleType.FIT_CENTER)
        val logoParams = createLayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f)
        logoParams.leftMargin = dpToPx(this, 8)
        logoParams.rightMargin = dpToPx(this, 20)
        row.addView(logo, logoParams)

        val block = LinearLayout(this)
        block.setOrientation(LinearLayout.HORIZONTAL)
        block.setClipChildren(false)
        block.setClipToPadding(false)

        val liveParams = createLayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1.3f)
        liveParams.rightMargin = gap
        // The Live tile is the only highlighted one and has weight 1.3 beside the middle column's
        // 2 and the controls column's 1.25, so it is the widest single tile.
        val liveButton = buildMenuButton("📺", "Live", 52f, 21f, false, true) { openSection("live") }
        block.addView(liveButton, liveParams)

        val middle = LinearLayout(this)
        middle.setOrientation(LinearLayout.VERTICAL)
        middle.setClipChildren(false)
        middle.setClipToPadding(false)

        val topRow = LinearLayout(this)
        topRow.setOrientation(LinearLayout.HORIZONTAL)
        topRow.setClipChildren(false)
        topRow.setClipToPadding(false)

        val moviesParams = createLayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1f)
        moviesParams.rightMargin = gap
        val movies = buildMenuButton("🎬", "Movies", 34f, 16f, false, false) { openSection("movies") }
        topRow.addView(movies, moviesParams)

        val series = buildMenuButton("🎞", "Series", 34f, 16f, false, false) { openSection("series") }
        topRow.addView(series, createLayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1f))

        val bottomRow = LinearLayout(this)
        bottomRow.setOrientation(LinearLayout.HORIZONTAL)
        bottomRow.setClipChildren(false)
        bottomRow.setClipToPadding(false)

        val accountParams = createLayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1f)
        accountParams.rightMargin = gap
        val account = buildMenuButton("👤", "Account", 34f, 16f, false, false) { showAccount() }
        bottomRow.addView(account, accountParams)

        val playlists = buildMenuButton("🎵", "Playlists", 34f, 16f, false, false) {
            startActivity(Intent(this, PlaylistsActivity::class.java).putExtra("pick", true))
        }
        bottomRow.addView(playlists, createLayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1f))

        val topRowParams = createLayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f)
        topRowParams.bottomMargin = gap
        middle.addView(topRow, topRowParams)
        middle.addView(bottomRow, createLayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f))

        val midParams = createLayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 2f)
        midParams.rightMargin = gap
        block.addView(middle, midParams)

        val controls = LinearLayout(this)
        controls.setOrientation(LinearLayout.VERTICAL)
        controls.setClipChildren(false)
        controls.setClipToPadding(false)

        val settingsParams = createLayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f)
        settingsParams.bottomMargin = gap
        val settings = buildMenuButton("⚙", "Settings", 24f, 16f, true, false) {
            startActivity(Intent(this, SettingsActivity::class.java))
        }
        controls.addView(settings, settingsParams)

        val reloadParams = createLayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f)
        reloadParams.bottomMargin = gap
        val reload = buildMenuButton("⟳", "Reload", 24f, 16f, true, false) { reloadAll() }
        controls.addView(reload, reloadParams)

        val exit = buildMenuButton("✖", "EXIT", 24f, 16f, true, false) { confirmExit() }
        controls.addView(exit, createLayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f))
        block.addView(controls, createLayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1.25f))

        // The block has a fixed height of 236 dp; the rows inside split that height through their
        // weights.
        row.addView(block, createLayoutParams(logoWidth, dpToPx(this, 236)))
        val rowParams = FrameLayout.LayoutParams(-1, -2)
        rowParams.gravity = Gravity.CENTER_VERTICAL
        rowParams.rightMargin = dpToPx(this, 4)
        root.addView(row, rowParams)

        val version = createTextView(
            this,
            "v" + AppUtils.getAppVersion(this),
            12f,
            if (ThemeSettings.isCustomTheme(this)) ThemeSettings.getOceanThemeColor() else colorSlate
        )
        version.setAlpha(0.7f)
        val versionParams = FrameLayout.LayoutParams(-2, -2)
        versionParams.gravity = Gravity.BOTTOM or Gravity.END
        root.addView(version, versionParams)
        setContentView(root)

        // Gives D-pad navigation a starting point on the Live tile.
        liveButton.requestFocus()
    }

    /**
     * Creates one focusable tile made of a large title text and a subtitle, laid out in a row when
     * horizontal and in a column otherwise. Focus changes restyle the background, scale the tile
     * to 107%, raise its elevation from 4 to 14 dp and make it fully opaque; clicks run action.
     */
    private fun buildMenuButton(
        title: String,
        subtitle: String,
        mainTextSize: Float,
        subTextSize: Float,
        horizontal: Boolean,
        highlighted: Boolean,
        action: () -> Unit
    ): LinearLayout {
        val button = LinearLayout(this)
        button.setOrientation(if (horizontal) LinearLayout.HORIZONTAL else LinearLayout.VERTICAL)
        button.setGravity(Gravity.CENTER)
        button.setPadding(
            dpToPx(this, 12),
            dpToPx(this, 10),
            dpToPx(this, 12),
            dpToPx(this, 10)
        )
        val isCustom = ThemeSettings.isCustomTheme(this)
        // A one-slot array lets the focus listener reach the subtitle view, which is only created
        // further down; until then the slot is null and applyButtonState skips the text color.
        val sub = arrayOfNulls<TextView>(1)
        // Sets the unfocused look before any focus event arrives.
        applyButtonState(button, isCustom, highlighted, sub, false)
        button.setElevation(dpToPx(this, 4).toFloat())
        button.setFocusable(true)
        button.setClickable(true)
        button.setOnFocusChangeListener { v, focused ->
            applyButtonState(button, isCustom, highlighted, sub, focused)
            v.setScaleX(if (focused) 1.07f else 1f)
            // The Y scale copies the X scale just set, so the tile grows evenly in both
            // directions.
            v.setScaleY(v.getScaleX())
            v.setElevation(dpToPx(this, if (focused) 14 else 4).toFloat())
            v.setAlpha(if (focused) 1f else 0.92f)
        }
        button.setOnClickListener { action() }

        val main = createTextView(this, title, mainTextSize)
        main.setGravity(Gravity.CENTER)
        if (horizontal) {
            main.setPadding(0, 0, dpToPx(this, 12), 0)
        } else {
            main.setPadding(0, 0, 0, dpToPx(this, 4))
        }
        button.addView(main)

        val subtitleView = createTextView(
            this,
            subtitle,
            subTextSize,
            if (isCustom) ThemeSettings.getDefaultThemeColor() else Color.WHITE,
            true
        )
        sub[0] = subtitleView
        subtitleView.setLetterSpacing(0.03f)
        // Horizontal tiles keep the subtitle to one line beside the icon; vertical tiles center it
        // below the icon.
        if (horizontal) subtitleView.setMaxLines(1) else subtitleView.setGravity(Gravity.CENTER)
        button.addView(subtitleView)
        return button
    }

    /**
     * Replaces the tile background with a new ripple built around the drawable for the given focus
     * state. In a custom theme it also switches the subtitle between white when focused and the
     * default theme color otherwise; in other themes the subtitle color set at creation stays.
     */
    private fun applyButtonState(
        button: LinearLayout,
        isCustom: Boolean,
        highlighted: Boolean,
        sub: Array<TextView?>,
        focused: Boolean
    ) {
        button.setBackground(
            RippleDrawable(
                ColorStateList.valueOf(if (isCustom) 572170191 else 0x33FFFFFF),
                buttonBackground(focused, highlighted),
                null
            )
        )
        if (isCustom) {
            val subtitleView = sub[0]
            if (subtitleView != null) {
                subtitleView.setTextColor(if (focused) Color.WHITE else ThemeSettings.getDefaultThemeColor())
            }
        }
    }

    /**
     * Returns a new rounded gradient each call; focus selects the colors and a 3 dp stroke instead
     * of a 1 dp one. In a custom theme, index 2 selects a separate color set.
     */
    private fun buttonBackground(focused: Boolean, highlighted: Boolean): GradientDrawable {
        if (ThemeSettings.isCustomTheme(this)) {
            val isBlack = ThemeSettings.getThemeIndex(this) == 2
            val drawable = GradientDrawable(
                GradientDrawable.Orientation.TL_BR,
                if (focused)
                    if (isBlack) intArrayOf(-14494738, -16612153)
                    else intArrayOf(-13052208, -15032369)
                else
                    if (isBlack) intArrayOf(-218103809, -420939523)
                    else intArrayOf(-335544321, -603981844)
            )
            drawable.setCornerRadius(dpToPx(this, 20).toFloat())
            drawable.setStroke(
                if (focused) dpToPx(this, 3) else dpToPx(this, 1),
                if (focused) -16030600 else if (isBlack) 1208919529 else 1507240568
            )
            return drawable
        }

        val drawable = GradientDrawable(
            GradientDrawable.Orientation.TL_BR,
            if (focused) intArrayOf(-1191220625, -1461368755) else intArrayOf(1726302285, 1388785720)
        )
        drawable.setCornerRadius(dpToPx(this, 20).toFloat())
        drawable.setStroke(
            if (focused) dpToPx(this, 3) else dpToPx(this, 1),
            if (focused) Color.WHITE else 1946124930
        )
        return drawable
    }

    /**
     * Maintenance is checked before activation, so during maintenance even an expired user sees
     * the maintenance dialog. An empty notice message falls back to the built-in text.
     */
    private fun openSection(kind: String) {
        val notice = ActivationApi.notice
        if (notice != null && notice.maintenance) {
            SafeDialogBuilder(this)
                .setTitle("Maintenance")
                .setMessage(notice.message.ifEmpty { "The server is under maintenance. Please try again later." })
                .setPositiveButton("OK", null)
                .show()
            return
        }
        if (!TrialManager.isTrialActive(this)) {
            SafeDialogBuilder(this)
                .setTitle("Activation expired")
                .setMessage("Your activation has ended. Please contact support to renew.")
                .setPositiveButton("OK", null)
                .show()
            return
        }
        // The content screen gets the section name in the type extra and is started from inside
        // the transition helper's callback.
        ActivityTransitions.enterTransition(this) {
            startActivity(Intent(this, ContentActivity::class.java).putExtra("type", kind))
        }
    }

    private fun checkPlaylistChanges() {
        // Skips a tick while a previous sync is still running or the activity is closing, so at
        // most one sync thread exists.
        if (syncing || isFinishing) return
        syncing = true
        Thread { syncPlaylists(this) }.start()
    }

    /**
     * Runs on a worker thread. It records the panels' cache keys, re-runs activation, stores the
     * returned playlist URL as the default panel or resets the panels when none is returned, then
     * compares the keys again.
     */
    private fun syncPlaylists(activity: HomeActivity) {
        try {
            val before = PanelStore.loadPanels(activity).map { it.getCacheKey() }
            val result = ActivationApi.activate(activity)
            if (result != null && result.activated) {
                if (result.playlistUrl != null) {
                    PanelStore.addDefaultPanel(activity, Playlist.Companion.fromUrl("Panel", result.playlistUrl!!))
                } else {
                    PanelStore.resetPanels(activity)
                }
                val after = PanelStore.loadPanels(activity).map { it.getCacheKey() }
                // The lists are compared element by element in order, so a new, removed or
                // reordered panel counts as a change; only then are caches cleared and the user
                // told.
                if (before != after) {
                    ContentCache.clearCaches()
                    // If the change leaves no active panel, the picker replaces this screen;
                    // otherwise a toast is shown, unless the activity is finishing by then.
                    if (PanelStore.getActivePanel(activity) == null) activity.runOnUiThread { openPlaylistPicker() } else activity.runOnUiThread {
                        if (!activity.isFinishing) {
                            showToast(activity, "Playlists updated")
                        }
                    }
                }
            }
        } catch (ignored: Exception) {
        } finally {
            // Runs after success, no change and swallowed exceptions alike, so the next refresh
            // tick can start a new sync.
            syncing = false
        }
    }

    private fun openPlaylistPicker() {
        if (isFinishing) return
        // finish follows, so this screen does not stay in the back stack behind the picker.
        startActivity(Intent(this, PlaylistsActivity::class.java).putExtra("pick", true))
        finish()
    }

    private fun reloadAll() {
        showToast(this, "Reloading...")
        // The reset runs on the UI thread before the background work starts; clearCaches runs
        // again after activation finishes.
        ContentCache.reset()
        Thread { reloadInBackground(this) }.start()
    }

    /**
     * Does the same activation and panel update as the startup check, but also clears caches
     * unconditionally and reports the outcome with a toast.
     */
    private fun reloadInBackground(activity: HomeActivity) {
        ActivationApi.fetchNotice()
        val result = ActivationApi.activate(activity)
        if (result != null && result.activated) {
            if (result.playlistUrl != null) {
                PanelStore.addDefaultPanel(activity, Playlist.Companion.fromUrl("Panel", result.playlistUrl!!))
            } else {
                PanelStore.resetPanels(activity)
            }
        }
        ContentCache.clearCaches()
        // Goes to the picker only when activation succeeded yet left no active panel; in every
        // other case, including a failed activation, the label is refreshed and a toast is shown.
        if (result != null && result.activated && PanelStore.getActivePanel(activity) == null) activity.runOnUiThread { openPlaylistPicker() } else activity.runOnUiThread {
            updateActivationText()
            // The no-connection text appears only when activation returned null and
            // isNetworkAvailable reports no network; a null result with network still reports
            // Reloaded.
            showToast(activity, if (result == null && !isNetworkAvailable(activity)) "No internet connection" else "Reloaded")
            activity.showMessageOnce(result)
        }
    }

    /**
     * Runs once per creation on the thread started in onCreate. The fetched notice is handed to
     * the UI thread for the update check.
     */
    private fun checkRemoteState(activity: HomeActivity) {
        val notice = ActivationApi.fetchNotice()
        val result = ActivationApi.activate(activity)
        if (result != null && result.activated) {
            if (result.playlistUrl != null) {
                PanelStore.addDefaultPanel(activity, Playlist.Companion.fromUrl("Panel", result.playlistUrl!!))
            } else {
                PanelStore.resetPanels(activity)
            }
        }
        // Returns early so no dialog is shown on a screen that openPlaylistPicker is about to
        // finish.
        if (result != null && result.activated && PanelStore.getActivePanel(activity) == null) {
            activity.runOnUiThread { openPlaylistPicker() }
            return
        }
        activity.runOnUiThread { showStartupDialogs(activity, result, notice) }
    }

    private fun showStartupDialogs(activity: HomeActivity, result: ActivationApi.Result?, notice: AppConfig?) {
        updateActivationText()
        activity.showMessageOnce(result)

        // Warn at most once a day during the last three days of activation
        val remaining = TrialManager.getExpiryTime(activity) - System.currentTimeMillis()
        // Whole days since the epoch in UTC; storing this number in warn_day limits the warning to
        // once per such day.
        val today = (System.currentTimeMillis() / 86400000L).toInt()
        // Example: with 2 days left, remaining is about 172800000 ms, which is within the
        // 259200000 ms window, so the warning shows once per day. With 0 or fewer ms left it never
        // shows here.
        if (remaining > 0 && remaining <= 3 * 86400000L && PrefsStore.getInt2(activity, "warn_day", 0) != today && !activity.isFinishing) {
            PrefsStore.putInt2(activity, "warn_day", today)
            SafeDialogBuilder(activity)
                .setTitle("Activation ending soon")
                .setMessage(LanguageManager.format("Your activation ends on %s. Contact us to renew.", AppUtils.formatDate(TrialManager.getExpiryTime(activity))))
                .setPositiveButton("Renew via WhatsApp") { _, _ -> openRenewalRequest(activity) }
                .setNegativeButton("Later", null)
                .show()
        }

        // The activation response's version and link win when that version is newer than the
        // installed one and its link is not blank; otherwise the notice's latest and apk fields
        // are used, or empty strings when there is no notice.
        val latest = if (AppUtils.isNewerVersion(ActivationApi.appVersion, AppUtils.getAppVersion(activity)) && !ActivationApi.apkLink.isBlank()) ActivationApi.appVersion else notice?.latest.orEmpty()
        val apk = if (AppUtils.isNewerVersion(ActivationApi.appVersion, AppUtils.getAppVersion(activity)) && !ActivationApi.apkLink.isBlank()) ActivationApi.apkLink else notice?.apk.orEmpty()
        // A dialog appears only when there is a link and the chosen version is newer by
        // AppUtils.isNewerVersion, so an empty latest from a missing notice shows nothing.
        if (!apk.isBlank() && AppUtils.isNewerVersion(latest, AppUtils.getAppVersion(activity)) && !activity.isFinishing) {
            SafeDialogBuilder(activity)
                .setTitle("Update available")
                .setMessage(LanguageManager.format("Version %s is available.", latest))
                .setPositiveButton("Update") { _, _ ->
                    try {
                        // If no app can open the link, the exception is swallowed and the dialog
                        // just closes.
                        activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(apk)))
                    } catch (ignored: Exception) {
                    }
                }
                .setNegativeButton("Later", null)
                .show()
        }
    }

    private fun updateActivationText() {
        // The label is null until buildLayout has run, so early calls do nothing.
        if (activationText != null) {
            activationText!!.setText(LanguageManager.format("Activation valid until: %s", TrialManager.getExpiryDate(this)))
        }
    }

    /**
     * Asks before closing. Yes calls finishAffinity, which finishes this activity and every
     * activity below it in the same task with the same affinity.
     */
    private fun confirmExit() {
        if (isFinishing) return
        val activity = this
        val dialog = SafeDialogBuilder(this)
            .setTitle("Exit Vision 4K")
            .setMessage("Are you sure you want to exit?")
            .setPositiveButton("Yes") { _, _ -> activity.finishAffinity() }
            .setNegativeButton("No", null)
            .create()
        dialog.show()
        val no = dialog.getButton(DialogInterface.BUTTON_NEGATIVE)
        // Focus starts on No, so a D-pad confirm press does not exit by accident.
        if (no != null) no.requestFocus()
    }

    private fun showAccount() {
        // With no active panel the account tile does nothing.
        val panel = PanelStore.getActivePanel(this) ?: return
        val activity = this
        Thread { fetchAccountInfo(panel, activity) }.start()
    }

    /**
     * Runs on a worker thread because fetchUserInfo is called synchronously; only Xtream panels
     * are queried, and M3U panels pass null on to the dialog.
     */
    private fun fetchAccountInfo(panel: Playlist, activity: HomeActivity) {
        var info: JSONObject? = null
        if (panel.isXtream) {
            info = IptvApiClient(panel).fetchUserInfo()
        }
        val accountInfo = info
        activity.runOnUiThread { showAccountInfo(panel, activity, accountInfo) }
    }

    /**
     * Builds a plain-text summary. Locked panels hide the type and the server and username;
     * server-side status, expiry and connection counts appear only for unlocked Xtream panels that
     * returned user info.
     */
    private fun showAccountInfo(panel: Playlist, activity: HomeActivity, info: JSONObject?) {
        val message = StringBuilder()
        message.append(LanguageManager.translate("Playlist") + ": " + panel.getName() + "\n")
        if (!panel.locked) {
            message.append(LanguageManager.translate("Type") + ": " + (if (panel.isXtream) "Xtream Codes" else "M3U") + "\n")
        }
        message.append(LanguageManager.translate("Activation until") + ": " + TrialManager.getExpiryDate(activity) + "\n")
        if (panel.isXtream && !panel.locked) {
            message.append(LanguageManager.translate("Server") + ": " + panel.getServer() + "\n" + LanguageManager.translate("Username") + ": " + panel.getUsername() + "\n")
            if (info != null) {
                message.append(
                    LanguageManager.translate("Status") + ": " + AppUtils.getJsonString(info, "status") + "\n" +
                        LanguageManager.translate("Playlist expires") + ": " + AppUtils.formatExpiry(info) + "\n"
                )
                message.append(
                    LanguageManager.translate("Max connections") + ": " + AppUtils.getJsonString(info, "max_connections") + "\n" +
                        LanguageManager.translate("Active connections") + ": " + AppUtils.getJsonString(info, "active_cons") + "\n"
                )
            }
        }
        // The MAC line is always added, whatever the panel type or lock state.
        message.append("MAC: " + DeviceIdentity.getMacAddress(activity))
        SafeDialogBuilder(activity)
            .setTitle("Account")
            .setMessage(message.toString())
            .setPositiveButton("OK", null)
            .show()
    }

    /**
     * Adds three thin rings sized from the screen width. Negative margins push them partly
     * off-screen. Example at width 1920: the first ring is 1651 px, shifted up 691 px and right
     * 480 px.
     */
    private fun addDecorCircles(root: FrameLayout, width: Int) {
        val stroke1 = createRing((width * 0.86).toInt(), dpToPx(this, 2), 452984831)
        val p1 = stroke1.getLayoutParams() as FrameLayout.LayoutParams
        p1.gravity = Gravity.TOP or Gravity.END
        p1.topMargin = -(width * 0.36).toInt()
        p1.rightMargin = -(width * 0.25).toInt()

        val stroke2 = createRing((width * 0.69).toInt(), dpToPx(this, 1), 954550349)
        val p2 = stroke2.getLayoutParams() as FrameLayout.LayoutParams
        p2.gravity = Gravity.TOP or Gravity.END
        p2.topMargin = -(width * 0.28).toInt()
        p2.rightMargin = -(width * 0.17).toInt()

        val stroke3 = createRing((width * 0.78).toInt(), dpToPx(this, 2), 318767103)
        val p3 = stroke3.getLayoutParams() as FrameLayout.LayoutParams
        p3.gravity = Gravity.BOTTOM or Gravity.START
        p3.bottomMargin = -(width * 0.42).toInt()
        p3.leftMargin = p2.topMargin

        root.addView(stroke1)
        root.addView(stroke2)
        root.addView(stroke3)
    }

    /**
     * Adds two full-screen radial glows. The x and y values place each glow center as a fraction
     * of the view's size, and the radii are 45% and 42% of the screen width.
     */
    private fun addRings(root: FrameLayout, width: Int, color1: Int, x1: Float, y1: Float, color2: Int, x2: Float, y2: Float) {
        root.addView(radialGlow(x1, y1, width * 0.45f, color1), fullSizeParams())
        root.addView(radialGlow(x2, y2, width * 0.42f, color2), fullSizeParams())
    }

    private fun createRing(size: Int, strokeWidth: Int, color: Int): View {
        val view = View(this)
        val drawable = GradientDrawable()
        drawable.setShape(GradientDrawable.OVAL)
        drawable.setColor(Color.TRANSPARENT)
        drawable.setStroke(strokeWidth, color)
        view.setBackground(drawable)
        view.setLayoutParams(FrameLayout.LayoutParams(size, size))
        return view
    }

    private fun radialGlow(centerX: Float, centerY: Float, radius: Float, color: Int): View {
        val view = View(this)
        val drawable = GradientDrawable()
        drawable.setGradientType(GradientDrawable.RADIAL_GRADIENT)
        drawable.setGradientRadius(radius)
        drawable.setGradientCenter(centerX, centerY)
        // Masking with 0xFFFFFF keeps the RGB but sets alpha to zero, so each glow fades from its
        // color to fully transparent at the radius.
        drawable.setColors(intArrayOf(color, color and 0xFFFFFF))
        view.setBackground(drawable)
        return view
    }

    // Cancels the root padding so the view fills the whole screen
    private fun fullSizeParams(): FrameLayout.LayoutParams {
        // The margins must match the root padding set in buildLayout (28, 10, 28, 8 dp); if that
        // padding changes, layers using these params stop covering the edges.
        val params = FrameLayout.LayoutParams(-1, -1)
        params.setMargins(
            -dpToPx(this, 28),
            -dpToPx(this, 10),
            -dpToPx(this, 28),
            -dpToPx(this, 8)
        )
        return params
    }
}
