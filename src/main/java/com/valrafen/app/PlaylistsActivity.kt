/*
 * Shows the saved playlists as a grid of focusable tiles beside a status panel with the activation
 * message, a website link and copyable device identifiers, and hands off to HomeActivity once a
 * playlist is opened. onCreate goes straight to HomeActivity when an active panel exists and the
 * intent has no "pick" extra; otherwise it starts a background reload whose result returns to the
 * main thread through onReloadFinished. Each onResume rebuilds the whole view tree and starts
 * ReloadTask, which resyncs activation on a worker thread and rebuilds only when the stored
 * playlists change. onPause stops that loop, and buildLayout is the one method that draws the
 * screen for all these paths.
 */
package com.valrafen.app

import app.core.DeviceIds
import app.core.Formats
import app.core.LanguageManager
import app.core.ResIds
import app.core.SafeDialogBuilder
import app.core.TrialManager
import app.core.UiScaleHelper
import app.core.AppConfig
import android.app.Activity
import android.app.AlertDialog
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Paint
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.TextUtils
import android.util.DisplayMetrics
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast

class PlaylistsActivity : Activity() {
    /**
     * Set once onCreate hands off to HomeActivity; onResume, refreshIfVisible and onReloadFinished
     * all check it so no layout is built for an activity that is leaving.
     */
    private var redirecting = false
    /**
     * Three states: null until a reload receives an ActivationResult, then its activated flag.
     * buildLayout picks the status line from it, and falls back to the remote config state only
     * while it is null.
     */
    private var panelActive: Boolean? = null
    /**
     * Bound to the main looper, so ReloadTask runs on the UI thread; its run method only starts a
     * worker thread.
     */
    private val handler = Handler(Looper.getMainLooper())
    /**
     * A single instance, so removeCallbacks can cancel exactly the post that is pending.
     */
    private val refreshTask = ReloadTask()
    override fun attachBaseContext(base: Context) {
        // The base context is wrapped before the activity attaches to it, so resources read later,
        // such as the display metrics in buildLayout, come from the returned context.
        super.attachBaseContext(UiScaleHelper.scaleContext(base))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        applyImmersiveMode(this)
        val pick = intent.getBooleanExtra("pick", false)
        // Without the "pick" extra, an active panel sends the user straight on. redirecting is set
        // before finish so that the onResume guard builds nothing for this instance.
        if (!pick && PanelStore.getActivePanel(this) != null) {
            redirecting = true
            startActivity(Intent(this, HomeActivity::class.java))
            finish()
            return
        }
        // No layout is built here; onResume draws the first one, and this silent reload rebuilds
        // it once the activation result is known.
        reload(false)
    }

    override fun onPause() {
        super.onPause()
        // Stops the periodic sync. A worker thread that has already started still finishes, and
        // its result goes through refreshIfVisible.
        handler.removeCallbacks(refreshTask)
    }

    override fun onResume() {
        super.onResume()
        if (!redirecting) {
            applyImmersiveMode(this)
            buildLayout()
            // Removing first means repeated resumes never stack two refresh loops.
            handler.removeCallbacks(refreshTask)
            // First sync runs 1200 ms after resume; ReloadTask then reposts itself every 5000 ms.
            handler.postDelayed(refreshTask, 1200)
        }
    }

    /**
     * Each call creates a new view tree and replaces the content view, so scroll positions and
     * focus start over after every rebuild.
     */
    private fun buildLayout() {
        val dm: DisplayMetrics = resources.displayMetrics
        val dw: Float = dm.widthPixels.toFloat() / dm.density
        val dh = dm.heightPixels / dm.density
        val portrait = dh > dw
        // Scale from the shorter side in dp, clamped. For example, 1080x1920 px at density 2.625
        // is about 411x731 dp: portrait, with sc about 1.00. A 1920x1080 screen at density 2 is
        // 960x540 dp: landscape, with 540/411 ≈ 1.31 clamped to 1.30. Only the status-panel text
        // and the hint use sc.
        val sc: Float = (minOf(dw, dh) / 411f).coerceIn(0.80f, 1.30f)

        val root = LinearLayout(this)
        root.orientation = if (portrait) LinearLayout.VERTICAL else LinearLayout.HORIZONTAL
        root.background = createGradientBackground(this)
        root.setPadding(dpToPx(this, 24), dpToPx(this, 16), dpToPx(this, 24), dpToPx(this, 16))

        val leftPanel = LinearLayout(this)
        leftPanel.orientation = LinearLayout.VERTICAL

        val titleRow = LinearLayout(this)
        titleRow.orientation = LinearLayout.HORIZONTAL
        titleRow.gravity = Gravity.CENTER_VERTICAL
        val logo = ImageView(this)
        logo.setImageResource(ResIds.themeResId)
        titleRow.addView(logo, createWeightedParams(dpToPx(this, 60), dpToPx(this, 44)))
        titleRow.addView(createTextView(this, "   |   Playlist", 22f, dividerColor))
        leftPanel.addView(titleRow, createWeightedParams(-1, -2))

        val tiles = ArrayList<View>()
        tiles.add(
            createTile(this, "+", "Add Playlist", 24f, 14f) {
                if (PanelStore.loadPanels(this@PlaylistsActivity).size >= Int.MAX_VALUE) {
                    showToast(this@PlaylistsActivity, "")
                } else {
                    // Opens the editor with no "edit" extra; the long-press Edit item passes the
                    // playlist's index instead.
                    startActivity(Intent(this@PlaylistsActivity, AddPlaylistActivity::class.java))
                }
            }
        )

        // The active card is matched by cacheKey rather than by object identity, because getPanels
        // and getActivePanel are read separately.
        val active: Playlist? = PanelStore.getActivePanel(this)
        val activeKey: String? = active?.cacheKey
        val panels: MutableList<Playlist> = PanelStore.loadPanels(this)
        for (index in panels.indices) {
            val playlist: Playlist = panels[index]
            // The index is the playlist's position in this read of the list, and it is what Edit
            // and Delete later pass on.
            tiles.add(createPlaylistCard(index, playlist, playlist.cacheKey == activeKey))
        }

        // Lay the tiles out in rows of three
        val grid = LinearLayout(this)
        grid.orientation = LinearLayout.VERTICAL
        // Steps through the tiles three at a time. For example, the "+" tile plus four playlists
        // gives five tiles, laid out as rows [0,1,2] and [3,4,blank].
        var p = 0
        while (p < tiles.size) {
            val row = LinearLayout(this)
            row.orientation = LinearLayout.HORIZONTAL
            for (c in 0..2) {
                val tileParams: LinearLayout.LayoutParams =
                    createWeightedParams(0, dpToPx(this, 76), 1f)
                if (c < 2) {
                    tileParams.rightMargin = dpToPx(this, 8)
                }
                // Slots past the end get an empty View, so every tile in a partial row keeps a
                // third of the width.
                row.addView((if (p + c < tiles.size) tiles[p + c] else View(this)), tileParams)
            }
            val rowParams: LinearLayout.LayoutParams = createWeightedParams(-1, -2)
            rowParams.bottomMargin = dpToPx(this, 8)
            grid.addView(row, rowParams)
            p += 3
        }

        val scroll = ScrollView(this)
        scroll.isVerticalScrollBarEnabled = false
        scroll.addView(grid)
        // Height 0 with weight 1 makes the grid's scroll take whatever height is left after the
        // title row and the reload button.
        val scrollParams: LinearLayout.LayoutParams = createWeightedParams(-1, 0, 1f)
        scrollParams.topMargin = dpToPx(this, 8)
        leftPanel.addView(scroll, scrollParams)

        val reloadBtn = LinearLayout(this)
        reloadBtn.orientation = LinearLayout.HORIZONTAL
        reloadBtn.gravity = Gravity.CENTER
        reloadBtn.background = createRoundedBackground(this, -9742951, 10)
        reloadBtn.isFocusable = true
        reloadBtn.isClickable = true
        reloadBtn.onFocusChangeListener = View.OnFocusChangeListener { v, hasFocus ->
            v.background = createRoundedBackground(this@PlaylistsActivity, if (hasFocus) -7966024 else -9742951, 10)
            v.scaleX = if (hasFocus) 1.02f else 1.0f
            v.scaleY = v.scaleX
        }
        // A user-triggered reload: it also prunes hidden panels and shows the progress and result
        // toasts.
        reloadBtn.setOnClickListener(View.OnClickListener { reload(true) })
        reloadBtn.addView(createTextView(this, "⟳  Reload playlists", 16f, -1, true))
        val reloadParams: LinearLayout.LayoutParams = createWeightedParams(-1, dpToPx(this, 44))
        reloadParams.topMargin = dpToPx(this, 2)
        leftPanel.addView(reloadBtn, reloadParams)

        // Created here but added near the end of the right panel, below the device key.
        val hint = createTextView(
            this,
            if (panels.isEmpty()) "No playlist added" else "Tap to open  ·  Hold for Connect / Edit / Delete",
            12f * sc,
            dividerColor
        )
        hint.gravity = Gravity.CENTER
        hint.setPadding(0, dpToPx(this, 6), 0, 0)
        // Portrait stacks the panels vertically with heights weighted 1.15 to 1. Landscape places
        // them side by side with widths weighted 1.6 to 1.
        if (portrait) {
            root.addView(leftPanel, createWeightedParams(-1, 0, 1.15f))
        } else {
            root.addView(leftPanel, createWeightedParams(0, -1, 1.6f))
        }

        val divider = View(this)
        divider.setBackgroundColor(1728053247)
        val divParams: LinearLayout.LayoutParams
        if (portrait) {
            divParams = createWeightedParams(-1, dpToPx(this, 1))
            divParams.topMargin = dpToPx(this, 8)
            divParams.bottomMargin = dpToPx(this, 8)
        } else {
            divParams = createWeightedParams(dpToPx(this, 1), -1)
            divParams.leftMargin = dpToPx(this, 14)
            divParams.rightMargin = dpToPx(this, 14)
        }
        root.addView(divider, divParams)

        val rightPanel = LinearLayout(this)
        rightPanel.orientation = LinearLayout.VERTICAL
        rightPanel.gravity = Gravity.CENTER_VERTICAL
        rightPanel.setPadding(0, dpToPx(this, 8), dpToPx(this, 6), dpToPx(this, 10))

        val cfg: AppConfig? = ActivationApi.notice
        // Precedence: the activation result decides first. Remote config is used only while no
        // result has arrived. A null remaining-days value counts as fully activated, and zero or
        // fewer days shows the last-day text.
        val statusMsg: String = if (panelActive == true) {
            val remaining: Int? = TrialManager.getRemainingDays(this)
            if (remaining == null) "Your MAC is Activated."
            else if (remaining <= 0) "Free trial: last day"
            else LanguageManager.format("Free trial: %d days left", remaining)
        } else if (panelActive == false) {
            "Your MAC is not activated."
        } else if (cfg != null && cfg.maintenance) {
            "Server under maintenance"
        } else if (cfg != null) {
            "Panel connected"
        } else {
            "Panel not connected"
        }
        val statusText = createTextView(this, statusMsg, 18f * sc, -1, true)
        statusText.gravity = Gravity.CENTER
        rightPanel.addView(statusText)

        if (cfg != null && cfg.message.isNotEmpty()) {
            val msgText = createTextView(this, cfg.message, 13f * sc, dividerColor)
            msgText.gravity = Gravity.CENTER
            rightPanel.addView(msgText)
        }

        val panelUrl = ActivationApi.secondaryText
        if (panelUrl.isNotBlank()) {
            val cleanUrl = panelUrl.removePrefix("https://").removePrefix("http://")
            // Drops the scheme, everything from "#" on, and trailing slashes, so a value ending in
            // "/path/#x" is shown ending in "/path".
            val shortUrl = cleanUrl.substringBefore("#").trimEnd('/')
            val urlText = createTextView(this, shortUrl, 20f * sc, highlightColor, true)
            urlText.gravity = Gravity.CENTER
            urlText.setPadding(0, dpToPx(this, 6), 0, dpToPx(this, 2))
            urlText.paintFlags = urlText.paintFlags or Paint.UNDERLINE_TEXT_FLAG
            urlText.isClickable = true
            urlText.setOnClickListener(View.OnClickListener {
                try {
                    // Opens the full URL read again at click time, not the shortened text on
                    // screen; any failure to start a viewer is ignored.
                    startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(ActivationApi.secondaryText)))
                } catch (_: Exception) {
                }
            })
            rightPanel.addView(urlText)

            val helpText = createTextView(this, "To add/manage the playlists, use following values on website:", 14f * sc)
            helpText.gravity = Gravity.CENTER
            rightPanel.addView(helpText)
        }

        val macLabel = createTextView(this, "Mac Address", 15f * sc)
        macLabel.gravity = Gravity.CENTER
        macLabel.setPadding(0, dpToPx(this, 8), 0, 0)
        rightPanel.addView(macLabel)
        val macValue = createTextView(this, DeviceIds.getMacAddress(this), 24f * sc, highlightColor)
        macValue.gravity = Gravity.CENTER
        makeCopyable(macValue, "MAC")
        rightPanel.addView(macValue)

        val keyLabel = createTextView(this, "Device Key", 15f * sc)
        keyLabel.gravity = Gravity.CENTER
        keyLabel.setPadding(0, dpToPx(this, 6), 0, 0)
        rightPanel.addView(keyLabel)
        val keyValue = createTextView(this, DeviceIds.getDeviceCode(this), 24f * sc, highlightColor)
        keyValue.gravity = Gravity.CENTER
        makeCopyable(keyValue, "Device Key")
        rightPanel.addView(keyValue)

        rightPanel.addView(hint)

        val versionText = createTextView(this, "v" + Formats.getAppVersion(this), 14f * sc, dividerColor)
        versionText.gravity = Gravity.END
        versionText.setPadding(0, dpToPx(this, 4), dpToPx(this, 8), 0)
        rightPanel.addView(versionText)

        val rightScroll = ScrollView(this)
        rightScroll.isFillViewport = true
        rightScroll.isVerticalScrollBarEnabled = false
        rightScroll.addView(rightPanel, ViewGroup.LayoutParams(-1, -1))
        if (portrait) {
            root.addView(rightScroll, createWeightedParams(-1, 0, 1f))
        } else {
            root.addView(rightScroll, createWeightedParams(0, -1, 1f))
        }
        setContentView(root)
    }

    /**
     * Copies the view's current text under the given clip label and confirms with a toast. Any
     * exception is swallowed, so a failed copy shows no toast.
     */
    private fun makeCopyable(view: TextView, label: String) {
        view.isClickable = true
        view.isFocusable = true
        view.setOnClickListener(View.OnClickListener {
            try {
                val cm = getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                cm.setPrimaryClip(ClipData.newPlainText(label, view.text.toString()))
                Toast.makeText(this@PlaylistsActivity, "$label copied", Toast.LENGTH_SHORT).show()
            } catch (_: Exception) {
            }
        })
    }

    private fun createPlaylistCard(index: Int, playlist: Playlist, isActive: Boolean): LinearLayout {
        val card = LinearLayout(this)
        card.orientation = LinearLayout.VERTICAL
        card.gravity = Gravity.CENTER
        card.setPadding(dpToPx(this, 6), dpToPx(this, 4), dpToPx(this, 6), dpToPx(this, 4))
        card.background = createRoundedBackground(this, shadowColor, 12)
        card.isFocusable = true
        card.isClickable = true
        // Focus swaps the background and scales the card by 1.04, so D-pad navigation shows which
        // tile is selected.
        card.onFocusChangeListener = View.OnFocusChangeListener { v, hasFocus ->
            v.background = createRoundedBackground(this@PlaylistsActivity, if (hasFocus) borderColor else shadowColor, 12)
            v.scaleX = if (hasFocus) 1.04f else 1.0f
            v.scaleY = v.scaleX
        }
        card.setOnClickListener(View.OnClickListener { openPlaylist(playlist) })
        card.setOnLongClickListener(View.OnLongClickListener {
            showItemMenu(index, playlist)
            true
        })

        val icon = createTextView(
            this,
            if (isActive) "✔" else "▶",
            20f,
            if (isActive) highlightColor else -1
        )
        icon.gravity = Gravity.CENTER
        card.addView(icon)

        val name = createTextView(this, playlist.name, 15f, -1, true)
        name.maxLines = 2
        name.gravity = Gravity.CENTER
        name.ellipsize = TextUtils.TruncateAt.END
        card.addView(name)

        val type = createTextView(this, if (playlist.isXtream) "Xtream Codes" else "M3U", 11f, dividerColor)
        type.gravity = Gravity.CENTER
        card.addView(type)
        return card
    }

    private fun showItemMenu(index: Int, playlist: Playlist) {
        val builder: AlertDialog.Builder = SafeDialogBuilder(this).setTitle(playlist.name)
        // Locked playlists offer only Connect; the handler checks locked again and opens the
        // playlist whatever item is chosen.
        val options = if (playlist.locked) arrayOf<CharSequence>("Connect") else arrayOf<CharSequence>("Connect", "Edit", "Delete")
        builder.setItems(options) { _: DialogInterface?, which: Int ->
            if (playlist.locked) {
                openPlaylist(playlist)
                return@setItems
            }
            // which follows the options array: 0 Connect, 1 Edit, anything else Delete.
            when (which) {
                0 -> openPlaylist(playlist)
                1 -> startActivity(Intent(this@PlaylistsActivity, AddPlaylistActivity::class.java).putExtra("edit", index))
                else -> confirmDelete(index)
            }
        }.show()
    }

    /**
     * Stores the choice as the active panel, then starts HomeActivity in a cleared task, so Back
     * does not return to this list; a later launch without "pick" then redirects in onCreate.
     */
    private fun openPlaylist(playlist: Playlist) {
        PanelStore.setActivePanel(this, playlist)
        startActivity(Intent(this, HomeActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK))
        finish()
    }

    private fun confirmDelete(index: Int) {
        SafeDialogBuilder(this).setTitle("Delete playlist?")
            .setPositiveButton("Delete") { _: DialogInterface?, _: Int ->
                val panels: MutableList<Playlist> = PanelStore.loadPanels(this)
                // Reads the playlist before removing it so PlaylistSyncManager still receives the
                // object. For an index outside the list, removePanel is still called but the
                // deleter is skipped.
                val removed: Playlist? = if (index in panels.indices) panels[index] else null
                PanelStore.removePanel(this, index)
                if (removed != null) {
                    PlaylistSyncManager.delete(this@PlaylistsActivity, removed)
                }
                // Rebuilding gives every card an index that matches the shortened list.
                buildLayout()
            }
            .setNegativeButton("Cancel", null).show()
    }

    /**
     * Each run starts a new worker thread and reposts itself, whether or not the previous sync has
     * finished, until onPause removes the callback.
     */
    private inner class ReloadTask : Runnable {
        override fun run() {
            refreshInBackground()
            handler.postDelayed(this, 5000)
        }
    }

    private fun refreshInBackground() {
        Thread(Runnable { syncAndCompare() }).start()
    }

    /**
     * Compares the cacheKey lists taken before and after the activation check. List equality is
     * order-sensitive, so an added, removed or reordered key triggers a rebuild. Unlike
     * reloadInBackground, it leaves panelActive and the remote status untouched.
     */
    private fun syncAndCompare() {
        val before: MutableList<String> = mutableListOf<String>()
        for (playlist in PanelStore.loadPanels(this)) {
            before.add(playlist.cacheKey)
        }
        val res: ActivationApi.Result? = ActivationApi.activate(this)
        if (res != null && res.activated) {
            val url = res.playlistUrl
            // An activated result with a URL passes a "Panel" playlist built from that URL to
            // addDefaultPanel; activated without a URL clears the hidden set instead.
            if (url != null) PanelStore.addDefaultPanel(this, Playlist.Companion.fromUrl("Panel", url))
            else PanelStore.resetPanels(this)
        }
        val after: MutableList<String> = mutableListOf<String>()
        for (playlist in PanelStore.loadPanels(this)) {
            after.add(playlist.cacheKey)
        }
        if (before != after) {
            runOnUiThread(Runnable { refreshIfVisible() })
        }
    }

    private fun refreshIfVisible() {
        // A result can arrive after a redirect or after finish; in that case nothing is drawn.
        if (redirecting || isFinishing) return
        buildLayout()
    }

    /**
     * showStatusToast is true only for the reload button; onCreate passes false, so the first load
     * runs silently.
     */
    private fun reload(showStatusToast: Boolean) {
        if (showStatusToast) showToast(this, "Reloading...")
        Thread(Runnable { reloadInBackground(showStatusToast) }).start()
    }

    private fun reloadInBackground(force: Boolean) {
        if (force) {
            // Only a user-forced reload calls pruneHiddenPanels.
            PanelStore.pruneHiddenPanels(this, 6000)
        }
        // Fetching the status first means the ActivationApi.notice read in the following buildLayout sees
        // fresh config.
        ActivationApi.fetchNotice()
        val res: ActivationApi.Result? = ActivationApi.activate(this)
        if (res != null) {
            // Updated only when a result arrives, so a failed check keeps the previous activation
            // state.
            panelActive = res.activated
            val url = res.playlistUrl
            if (res.activated) {
                if (url != null) PanelStore.addDefaultPanel(this, Playlist.Companion.fromUrl("Panel", url))
                else PanelStore.resetPanels(this)
            }
        }
        // The UI step runs even when the result is null, so the status line and toast still
        // reflect the failure.
        runOnUiThread(Runnable { onReloadFinished(res, force) })
    }

    private fun onReloadFinished(res: ActivationApi.Result?, showStatusToast: Boolean) {
        if (redirecting || isFinishing) return
        buildLayout()
        // Called after every reload, including the silent one from onCreate.
        showMessageDialog(this, res)
        // A null result with no network shows "No internet connection". Otherwise the toast
        // reports the stored playlist count, such as "Reloaded · 3 playlist(s)", even when the
        // result is null but the device is online.
        if (showStatusToast) showToast(
            this,
            if (res == null && !isNetworkConnected(this)) "No internet connection"
            else LanguageManager.format("Reloaded · %s playlist(s)", PanelStore.loadPanels(this).size)
        )
    }
}
