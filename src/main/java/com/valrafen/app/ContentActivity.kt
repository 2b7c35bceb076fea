/*
 * Shows one section of the active panel's content as a category list, an item list and a preview
 * panel side by side; the section (live, movies or series) comes from the "type" extra. onCreate
 * checks the trial and the active panel, builds the views and then loads categories and items on a
 * background thread. onPlaylistLoaded fills itemsById, and refreshCategories builds the category
 * rows, after which filterItems narrows the items by the chosen row and the search text. Live
 * items preview in an embedded ExoPlayer that is released on every pause. Full playback, the movie
 * details screen and external players are all reached through playItem and launchPlayer.
 */
package com.valrafen.app

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.text.Editable
import android.text.TextUtils
import android.view.Gravity
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.AdapterView
import android.widget.BaseAdapter
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.TextView
import androidx.media3.common.MediaItem as ExoMediaItem
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.ui.AspectRatioFrameLayout
import androidx.media3.ui.PlayerView
import app.core.ActivityTransitions
import app.core.Category
import app.core.DisplayScaler
import app.core.ResIds
import app.core.EpgItem
import app.core.EpgLoader
import app.core.Episode
import app.core.ImageLoader
import app.core.LanguageManager
import app.core.ListItem
import app.core.MediaItem
import app.core.PlayerState
import app.core.PrefsStore
import app.core.SafeDialogBuilder
import app.core.TrialManager
import app.core.AppUtils
import kotlin.math.min

/**
 * List state is derived in layers: items comes from the loader, visibleItems drops hidden
 * categories, and filteredItems keeps only the selected row and search text. The item adapter is
 * always built from filteredItems, so list click positions index straight into it.
 */
class ContentActivity : Activity() {
    private lateinit var pl: Playlist
    /**
     * Section key; "live", "movies" and "series" pick behaviour throughout, and any other value
     * takes the non-live branches.
     */
    private var type = "live"
    private var categories: List<Category> = emptyList()
    private var items: List<ListItem> = emptyList()
    private var visibleItems: List<ListItem> = emptyList()
    /**
     * Lookup by ListItem.key, rebuilt on every load; recents and auto-play resolve stored keys
     * through it, so a stored key missing here is dropped.
     */
    private val itemsById = HashMap<String, ListItem>()
    private var categoryRows: List<Row> = emptyList()
    /**
     * Index into categoryRows. 1 is the "All" row, because rows 0 to 2 are always Recently Viewed,
     * All and Favorite, so a new screen opens on All.
     */
    private var categoryIndex = 1
    private var filteredItems: List<ListItem> = emptyList()
    private var searchQuery = ""
    private lateinit var search: EditText
    private var selectedItem: ListItem? = null
    private var player: ExoPlayer? = null
    private var playerView: PlayerView? = null
    private lateinit var titleTv: TextView
    private lateinit var epgBox: LinearLayout
    private var posterImage: ImageView? = null
    private var descriptionText: TextView? = null
    private lateinit var favBtn: Button
    private lateinit var catList: ListView
    private lateinit var itemList: ListView
    private lateinit var statusTv: TextView
    private var itemAdapter: ItemAdapter? = null
    private var categoryAdapter: CategoryAdapter? = null
    /**
     * Checked against category labels only while a PIN is stored; a matching category asks for the
     * PIN before it is selected.
     */
    private val adultFilter = Regex("(?i)(xxx|adult|porn|18\\+)")
    /** Settings this layout was built with; empty until onCreate builds it, so no rebuild check runs before. */
    private var builtSettings = ""

    /**
     * The base context is wrapped before the activity uses it, so resources are read through
     * DisplayScaler's context.
     */
    override fun attachBaseContext(newBase: Context) {
        super.attachBaseContext(DisplayScaler.wrapContext(newBase))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        applyFullscreen()
        type = intent.getStringExtra("type") ?: "live"
        // An expired trial closes the screen before any layout is built, so none of the lateinit
        // views is touched on this path.
        if (!TrialManager.isTrialActive(this)) {
            showToast("Your activation has expired")
            finish()
            return
        }
        // Without an active panel there is nothing to load; returning here skips buildLayout and
        // loadPlaylist.
        pl = PanelStore.getActivePanel(this) ?: run {
            finish()
            return
        }
        // Recorded before building, so onResume can compare the current settings against those
        // this layout used.
        builtSettings = settingsSignature()
        buildLayout()
        loadPlaylist()
    }

    override fun onResume() {
        super.onResume()
        // A settings change recreates the activity and skips the rest, since the current views are
        // about to be discarded.
        if (recreateIfNeeded()) return
        applyFullscreen()
        val i = selectedItem
        // onPause releases the player, so returning restarts the last selected channel. The items
        // check skips the restart while the playlist has not loaded yet; on the first resume after
        // onCreate, selectedItem is still null.
        if (type == "live" && i != null && player == null && items.isNotEmpty()) startPlayback(i)
    }

    // Text size, aspect, language, device mode and interface size, as read when the layout is built.
    private fun settingsSignature(): String =
        "${PrefsStore.getInt2(this, "text", 1)}|${PrefsStore.getInt2(this, "aspect", 0)}|${LanguageManager.getCurrentCode()}|" +
            "${PrefsStore.getInt2(this, "device_mode", 0)}|${PrefsStore.getInt2(this, "ui_scale", 0)}"

    // Rebuilds the screen when one of those settings changed elsewhere; recreate builds and records them again.
    private fun recreateIfNeeded(): Boolean {
        if (builtSettings.isEmpty() || builtSettings == settingsSignature()) return false
        recreate()
        return true
    }

    override fun onPause() {
        super.onPause()
        // Released on every pause, including when PlayerActivity opens. When launchPlayer handed a
        // matching live player over, the field is already null and that player is left running.
        player?.release()
        player = null
        playerView?.player = null
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        // The menu key opens settings; on return, onResume compares the settings signature and
        // rebuilds if anything changed.
        if (keyCode == KeyEvent.KEYCODE_MENU) {
            startActivity(Intent(this, SettingsActivity::class.java))
            return true
        }
        return super.onKeyDown(keyCode, event)
    }

    /**
     * Builds the screen once per activity instance: a top bar, a status line and then three
     * weighted columns. The column weights differ for live so that the player column gets more
     * width.
     */
    private fun buildLayout() {
        val root = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            background = createAccentGradient()
            setPadding(dpToPx(14), dpToPx(8), dpToPx(14), dpToPx(8))
        }

        // Top bar: navigation, search and logo
        val top = LinearLayout(this).apply {
            orientation = LinearLayout.HORIZONTAL
            gravity = android.view.Gravity.CENTER_VERTICAL
            addNavItem(this@ContentActivity, this, "Home", null, false)
            addNavItem(this@ContentActivity, this, "Live", "live", type == "live")
            addNavItem(this@ContentActivity, this, "Movies", "movies", type == "movies")
            addNavItem(this@ContentActivity, this, "Series", "series", type == "series")
        }
        search = createEditText("🔍  Search").apply { textSize = 13f; isSingleLine = true; minHeight = 0; minimumHeight = 0; setPadding(dpToPx(10), dpToPx(3), dpToPx(10), dpToPx(3)) }
        // The search field keeps a fixed 200dp width; only its height shrinks on compact displays.
        top.addView(search, createLayoutParams(dpToPx(200), dpToPx(if (DisplayScaler.isCompact(this)) 30 else 36)).also { it.leftMargin = dpToPx(12); it.rightMargin = dpToPx(12) })
        // A zero-width spacer with weight 1 pushes the logo to the right edge of the bar.
        top.addView(View(this), createLayoutParams(0, 1, 1f))
        top.addView(ImageView(this).apply { setImageResource(ResIds.themeResId) }, createLayoutParams(dpToPx(70), dpToPx(46)))
        root.addView(top, createLayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))

        statusTv = createTextView("Loading...", 14f, colorSlate)
        root.addView(statusTv, createLayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))

        val body = LinearLayout(this).apply { orientation = LinearLayout.HORIZONTAL }
        catList = ListView(this)
        itemList = ListView(this)
        listOf(catList, itemList).forEach {
            it.divider = null
            it.selector = ColorDrawable(0x33FFFFFF)
            it.background = createRoundedBackground(0x44000000, 10)
        }
        val isLive = type == "live"
        // For live the columns split 1.2 : 1.55 : 1.75, so the player panel gets 1.75 / 4.5, about
        // 39% of the width; other sections use 1.1 : 1.3 : 1.4.
        body.addView(catList, createLayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, if (isLive) 1.2f else 1.1f))
        body.addView(itemList, createLayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, if (isLive) 1.55f else 1.3f).also { it.leftMargin = dpToPx(8); it.rightMargin = dpToPx(8) })
        body.addView(buildPlayerPanel(), createLayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, if (isLive) 1.75f else 1.4f))
        // Height 0 with weight 1 lets the body fill whatever height the top bar and status line
        // leave.
        root.addView(body, createLayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f))
        setContentView(root)

        // Every edit re-filters at once. searchQuery is kept in a field so that later filterItems
        // calls, such as from category clicks, still apply the search.
        search.addTextChangedListener(object : android.text.TextWatcher {
            override fun beforeTextChanged(sequence: CharSequence, start: Int, count: Int, after: Int) = Unit
            override fun onTextChanged(sequence: CharSequence, start: Int, before: Int, count: Int) = Unit
            override fun afterTextChanged(editable: Editable) { searchQuery = editable.toString(); filterItems() }
        })
        catList.onItemClickListener = AdapterView.OnItemClickListener { _, _, position, _ ->
            val row = categoryRows[position]
            // Selecting a row stores its index, redraws the highlight and rebuilds the item list.
            fun select() { categoryIndex = position; categoryAdapter?.setSelectedIndex(position); categoryAdapter?.notifyDataSetChanged(); filterItems() }
            // With a PIN set, a category whose label matches adultFilter is selected only after
            // promptPin runs the callback. The fixed rows Recently Viewed, All and Favorite do not
            // match, so they open directly.
            if (PrefsStore.getString2(this, "pin", "").isNotEmpty() && adultFilter.containsMatchIn(row.label)) promptPin { select() } else select()
        }
        // Positions index filteredItems, which the current adapter was built from; getOrNull
        // ignores a position that no longer exists.
        itemList.onItemClickListener = AdapterView.OnItemClickListener { _, _, position, _ ->
            filteredItems.getOrNull(position)?.let { onItemSelected(it) }
        }
        // A long press makes the item the selection and toggles its favorite state without playing
        // it. Returning true consumes the press, so no click follows.
        itemList.onItemLongClickListener = AdapterView.OnItemLongClickListener { _, _, position, _ ->
            filteredItems.getOrNull(position)?.let { selectedItem = it; toggleFavorite() }
            true
        }
    }

    /**
     * Adds a focusable label followed by a 1dp divider; active draws the current section in the
     * accent colour. The Home entry passes a null target, which openSection treats as closing this
     * screen.
     */
    private fun addNavItem(activity: android.app.Activity, row: LinearLayout, label: String, targetType: String?, active: Boolean) {
        val textView = activity.createTextView(label, 20f, if (active) accentColor else android.graphics.Color.WHITE).apply {
            setPadding(activity.dpToPx(14), activity.dpToPx(8), activity.dpToPx(14), activity.dpToPx(8))
            isClickable = true
            this.isFocusable = true
            setOnClickListener { onNavClick(activity, targetType, this) }
        }
        row.addView(textView)
        val divider = View(activity).apply { setBackgroundColor(0x88FFFFFF.toInt()) }
        row.addView(divider, createLayoutParams(activity.dpToPx(1), activity.dpToPx(24)))
    }

    private fun onNavClick(activity: android.app.Activity, targetType: String?, view: View) {
        openSection(targetType)
    }

    /**
     * A null target finishes this screen, and the current type does nothing. Any other type starts
     * a new ContentActivity and finishes this one, so sections replace each other instead of
     * stacking.
     */
    private fun openSection(targetType: String?) {
        when (targetType) {
            null -> finish()
            type -> return
            else -> ActivityTransitions.enterTransition(this) {
                startActivity(Intent(this, ContentActivity::class.java).putExtra("type", targetType))
                finish()
            }
        }
    }

    private fun loadPlaylist() {
        val activity = this
        // Loads off the main thread; results and errors come back through runOnUiThread.
        Thread { loadPlaylistInBackground(activity) }.start()
    }

    private fun loadPlaylistInBackground(activity: ContentActivity) {
        try {
            val result = ContentCache.load(pl, type)
            activity.runOnUiThread { onPlaylistLoaded(activity, result) }
        } catch (e: Exception) {
            activity.runOnUiThread { showLoadError(activity) }
        } catch (e: OutOfMemoryError) {
            runCatching { ContentCache.clearCaches() }
            System.gc()
            activity.runOnUiThread { showPlaylistTooLarge(activity) }
        }
    }

    /**
     * Replaces all list state with the loader result. If two items share a key, itemsById keeps
     * the later one.
     */
    private fun onPlaylistLoaded(activity: ContentActivity, r: Pair<List<Category>, List<ListItem>>) {
        categories = r.first
        items = r.second
        itemsById.clear()
        items.forEach { itemsById[it.key] = it }
        if (items.isEmpty()) {
            // The two %s placeholders take the translated section name and the playlist kind.
            statusTv.text = LanguageManager.format("No %s found in this playlist (%s). Check that your subscription includes it.", LanguageManager.translate(type), if (pl.isXtream) "Xtream" else "M3U")
            statusTv.visibility = View.VISIBLE
        } else {
            statusTv.visibility = View.GONE
        }
        // Order matters here. refreshCategories builds the rows and the item adapter before
        // resumeAutoPlay looks up the recent key, so startPlayback can mark that item in the
        // adapter.
        refreshCategories()
        resumeAutoPlay()
    }

    private fun showLoadError(activity: ContentActivity) {
        // Only the text changes; statusTv is still visible from its initial Loading... state,
        // because nothing hides it on this path.
        statusTv.text = LanguageManager.translate(if (!isNetworkAvailable(activity)) "No internet connection. Check your network and try again." else "Could not load the playlist. Check the playlist details or try again later.")
    }

    private fun showPlaylistTooLarge(activity: ContentActivity) {
        statusTv.text = LanguageManager.translate("This playlist is too large for the memory of this device. Try the M3U version of the playlist or a smaller list.")
        statusTv.visibility = View.VISIBLE
    }

    private fun resumeAutoPlay() {
        // Runs only for live with the auto setting on. It plays the first recent live key and does
        // nothing when that channel is not in the current playlist.
        if (type != "live" || !PrefsStore.getBoolean2(this, "auto", false)) return
        PrefsStore.getRecent(this, "live").firstOrNull()?.let { id ->
            itemsById[id]?.let { startPlayback(it) }
        }
    }

    /**
     * For live, the first tap previews in the embedded player, and a second tap on the channel
     * that is already playing opens full playback. Other sections only fill the details panel.
     */
    private fun onItemSelected(item: ListItem) {
        if (type == "live") {
            if (selectedItem?.key == item.key && player != null) playItem(item) else startPlayback(item)
        } else showDetails(item)
    }

    private fun playItem(item: ListItem) {
        // A series row without a url is the show itself, so its episodes are loaded instead of
        // played.
        if (type == "series" && item.url.isEmpty()) {
            loadSeries(item)
            return
        }
        // The recent entry is stored before any screen or player is launched.
        PrefsStore.addRecent(this, type, item.key)
        if (type == "live") {
            // The whole filtered list is queued, so the player steps through the current category
            // and search result. A key no longer in that list is queued alone.
            val queue = if (filteredItems.any { it.key == item.key }) filteredItems else listOf(item)
            // Each queued channel gets its own stream url and is flagged live with its channel
            // number.
            val mediaList = queue.map { MediaItem(it.name, ContentCache.streamUrl(this, pl, it), it.icon, it.id, true, it.num) }
            val startIndex = queue.indexOfFirst { it.key == item.key }
            // Example: with the item at position 3 of a 10-channel queue, playback starts at index
            // 3, and the player can step to 2 or 4.
            launchPlayer(mediaList, startIndex.coerceAtLeast(0))
        } else if (type == "movies" && !PrefsStore.getBoolean2(this, "ext", false)) {
            startActivity(Intent(this, DetailsActivity::class.java)
                .putExtra("title", item.name)
                .putExtra("icon", item.icon)
                .putExtra("url", ContentCache.streamUrl(this, pl, item))
                .putExtra("id", item.id)
                .putExtra("rating", item.info))
        } else {
            launchPlayer(listOf(MediaItem(item.name, ContentCache.streamUrl(this, pl, item), item.icon, item.id, false, 0)), 0)
        }
    }

    private fun launchPlayer(list: List<MediaItem>, startIndex: Int) {
        // The external app is used only when the setting is on and the active panel is not locked.
        // It receives only the start item's url, not the rest of the queue.
        if (PrefsStore.getBoolean2(this, "ext", false) && PanelStore.getActivePanel(this)?.locked != true) {
            try {
                val intent = Intent(Intent.ACTION_VIEW).apply {
                    setDataAndType(android.net.Uri.parse(list[startIndex].url), "video/*")
                }
                // The chooser lets the user pick an app; when no app can handle the intent, the
                // catch shows a toast instead.
                startActivity(Intent.createChooser(intent, LanguageManager.translate("Play with")))
            } catch (e: Exception) {
                showToast("No external player found")
            }
            return
        }
        // PlayerActivity is started only after the queue and the start index are stored in
        // PlayerState.
        PlayerState.setPlaylistItems(list)
        PlayerState.setCurrentIndex(startIndex)
        try {
            val p = player
            val uri = p?.currentMediaItem?.localConfiguration?.uri?.toString()
            // Hand the running live player over so playback continues without rebuffering.
            if (p != null && type == "live" && uri != null && uri == list[startIndex].url) {
                // Detaching the view and clearing the field stops onPause from releasing the
                // player that was handed over.
                playerView?.player = null
                PlayerState.setPlayer(p)
                player = null
            }
        } catch (_: Exception) {
            // If reading the current media item throws, no player is handed over and PlayerState
            // gets null.
            PlayerState.setPlayer(null)
        }
        startActivity(Intent(this, PlayerActivity::class.java))
    }

    private fun startPlayback(item: ListItem) {
        // Makes the item the selection and plays it in the embedded player. The ExoPlayer is
        // created on the first call; later calls reuse it and only swap the media item.
        selectedItem = item
        itemAdapter?.setSelectedKey(item.key)
        itemAdapter?.notifyDataSetChanged()
        titleTv.text = item.name
        updateFavoriteButton()
        if (player == null) {
            player = ExoPlayer.Builder(this, createRenderersFactory()).build()
            playerView?.player = player
        }
        player?.setMediaItem(ExoMediaItem.fromUri(ContentCache.streamUrl(this, pl, item)))
        player?.prepare()
        player?.playWhenReady = true
        // Recording the channel here makes it the first recent live key, which resumeAutoPlay
        // plays on a later visit.
        PrefsStore.addRecent(this, "live", item.key)
        // Reloads the guide for the channel that now plays.
        loadEpg(item)
    }

    /**
     * Selection for movies and series: fills the poster, title and description. Nothing plays
     * until the main button calls playItem.
     */
    private fun showDetails(item: ListItem) {
        selectedItem = item
        itemAdapter?.setSelectedKey(item.key)
        itemAdapter?.notifyDataSetChanged()
        titleTv.text = item.name
        descriptionText?.text = item.info
        posterImage?.let { ImageLoader.load(item.icon, it) }
        updateFavoriteButton()
    }

    /**
     * Builds the right-hand panel. It assigns titleTv, epgBox and favBtn, so it must run before
     * any code that reads those fields.
     */
    private fun buildPlayerPanel(): LinearLayout {
        return LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            titleTv = this@ContentActivity.createTextView("", if (type == "live") 16f else 19f, android.graphics.Color.WHITE, true).apply {
                maxLines = if (type == "live") 1 else 2
                ellipsize = TextUtils.TruncateAt.END
                setPadding(0, dpToPx(6), 0, dpToPx(4))
            }
            // Created for every type so the lateinit field is always set, but placed in the panel
            // only for live.
            epgBox = LinearLayout(this@ContentActivity).apply { orientation = LinearLayout.VERTICAL }
            if (type == "live") {
                val pv = PlayerView(this@ContentActivity).apply {
                    // The preview has no on-screen controls; a click opens full playback through
                    // onPlayerClick.
                    useController = false
                    resizeMode = this@ContentActivity.getResizeMode()
                    setBackgroundColor(android.graphics.Color.BLACK)
                    setOnClickListener { this@ContentActivity.onPlayerClick(this@ContentActivity, it) }
                }
                playerView = pv
                // Weight 3 is only the starting size; resizePlayerOnLayout replaces it with a
                // fixed height once the panel is laid out.
                addView(pv, createLayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 3.0f).also { it.topMargin = dpToPx(14) })
                // The listener watches the whole panel, not the PlayerView, so the player height
                // follows the panel's size.
                addOnLayoutChangeListener { v, l, t, r, b, _, _, _, _ -> this@ContentActivity.resizePlayerOnLayout(this@ContentActivity, pv, v, l, t, r, b) }
                addView(titleTv, createLayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
                addView(epgBox, createLayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f))
            } else {
                posterImage = ImageView(this@ContentActivity).apply { scaleType = ImageView.ScaleType.FIT_CENTER }
                addView(posterImage, createLayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1.25f))
                addView(titleTv, createLayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
                descriptionText = this@ContentActivity.createTextView("", 14f, colorSlate).apply { maxLines = 5 }
                addView(descriptionText, createLayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f))
            }
            val buttons = LinearLayout(this@ContentActivity).also { buttonRow ->
                buttonRow.orientation = LinearLayout.HORIZONTAL
                val mainLabel = when (type) {
                    "series" -> "Episodes"
                    "movies" -> "Play"
                    else -> "Fullscreen"
                }
                // Acts on selectedItem and does nothing when nothing is selected yet.
                val mainAction = createButton(mainLabel) { selectedItem?.let { playItem(it) } }
                favBtn = createButton("Add to Favorite") { toggleFavorite() }
                val searchButton = createButton("Search") {
                    // Focuses the search field and opens the soft keyboard for it.
                    search.requestFocus()
                    (getSystemService(INPUT_METHOD_SERVICE) as InputMethodManager).showSoftInput(search, 0)
                }
                buttonRow.gravity = Gravity.END
                // Button height shrinks on compact displays; the widths stay fixed in dp.
                val h = dpToPx(if (DisplayScaler.isCompact(this@ContentActivity)) 26 else 34)
                buttonRow.addView(mainAction, createLayoutParams(dpToPx(88), h).also { it.rightMargin = dpToPx(6) })
                buttonRow.addView(favBtn, createLayoutParams(dpToPx(110), h).also { it.rightMargin = dpToPx(6) })
                buttonRow.addView(searchButton, createLayoutParams(dpToPx(88), h))
                buttonRow.setPadding(0, dpToPx(4), 0, dpToPx(4))
            }
            addView(buttons, createLayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
        }
    }

    // Keeps the preview at 16:9 while leaving room for the title and the button row.
    private fun resizePlayerOnLayout(activity: ContentActivity, pv: PlayerView, v: View, l: Int, t: Int, r: Int, b: Int) {
        // Example: for a panel 480 px wide and 500 px tall, with 110dp taking 220 px, the height
        // is min(480 * 9 / 16 = 270, 500 - 220 = 280) = 270 px. Setting weight to 0 makes that
        // fixed height take effect. The equality check stops each new layout pass from setting the
        // same value again.
        val width = r - l
        val height = b - t
        val buttonsReserve = dpToPx(110)
        val desiredHeight = min(width * 9 / 16, height - buttonsReserve)
        val params = pv.layoutParams as LinearLayout.LayoutParams
        // When the panel is shorter than the reserve, the value is zero or negative and the
        // previous height stays.
        if (desiredHeight > 0 && params.height != desiredHeight) {
            params.height = desiredHeight
            params.weight = 0f
            pv.layoutParams = params
        }
    }

    /**
     * Opens full playback for the current selection; with no selection the click does nothing.
     */
    private fun onPlayerClick(activity: ContentActivity, view: View) {
        val current = selectedItem
        if (current != null) activity.playItem(current)
    }

    private fun loadEpg(item: ListItem) {
        epgBox.removeAllViews()
        // The box is cleared first so that an old channel's guide never stays under a new title. A
        // fetch starts only for Xtream playlists or live items.
        if (pl.isXtream || item.type == "live") {
            val activity = this
            Thread { loadEpgInBackground(activity, item) }.start()
        }
    }

    private fun loadEpgInBackground(activity: ContentActivity, item: ListItem) {
        // Xtream panels try the short EPG from the API first and fall back to the playlist EPG
        // only for live items. Other panels look programmes up by stream id.
        val list = if (activity.pl.isXtream) {
            val fromApi = IptvApiClient(activity.pl).loadShortEpg(item.id) as List<EpgItem>
            if (fromApi.isNotEmpty()) {
                fromApi
            } else if (item.type == "live") {
                EpgLoader.getProgrammesForPlaylist(activity.pl, item.id)
            } else {
                emptyList()
            }
        } else {
            EpgLoader.getProgrammesByStream(item.id)
        }
        activity.runOnUiThread { showEpg(activity, item, list) }
    }

    private fun showEpg(activity: ContentActivity, item: ListItem, list: List<EpgItem>) {
        // The selection may have changed while the guide was loading.
        if (activity.selectedItem?.key != item.key) return
        activity.epgBox.removeAllViews()
        // At most four entries are shown; the first is drawn slightly larger and in the accent
        // colour.
        list.take(4).forEachIndexed { index, entry ->
            val line = activity.createTextView(
                "${AppUtils.formatTime(activity, entry.start)} ~ ${AppUtils.formatTime(activity, entry.end)}   ${entry.title}",
                if (index == 0) 13f else 12f,
                if (index == 0) accentColor else android.graphics.Color.WHITE
            ).apply {
                maxLines = 1
                ellipsize = TextUtils.TruncateAt.END
                setPadding(0, activity.dpToPx(2), 0, activity.dpToPx(2))
            }
            activity.epgBox.addView(line)
        }
    }

    /**
     * The toast shows before the network call, because the episode list arrives later through
     * showEpisodeDialog.
     */
    private fun loadSeries(item: ListItem) {
        showToast("Loading episodes...")
        val activity = this
        Thread { loadSeriesInBackground(activity, item) }.start()
    }

    private fun loadSeriesInBackground(activity: ContentActivity, item: ListItem) {
        // Runs on the background thread started by loadSeries; the dialog is shown back on the UI
        // thread.
        val list = IptvApiClient(activity.pl).loadEpisodes(item.id) as List<Episode>
        activity.runOnUiThread { showEpisodeDialog(list, activity, item) }
    }

    /**
     * Builds one MediaItem per episode, in the same order as the dialog titles, so the chosen
     * index is also the start index of the queue. Example: picking the third title starts playback
     * at index 2, with all episodes queued.
     */
    private fun showEpisodeDialog(eps: List<Episode>, activity: ContentActivity, item: ListItem) {
        if (eps.isEmpty()) {
            activity.showToast("No episodes found")
            return
        }
        // Each entry is titled "show - episode" and uses a stream url built from the panel, the
        // episode id and its extension.
        val episodeMedia = eps.map {
            MediaItem(
                item.name + " - " + it.title,
                IptvApiClient.Stream.buildStreamUrl(activity.pl, it.id, it.extension),
                item.icon,
                "",
                false,
                0
            )
        }
        SafeDialogBuilder(activity)
            .setTitle(item.name)
            .setItems(eps.map { it.title }.toTypedArray()) { _, which ->
                onEpisodeChosen(activity, item, episodeMedia, which)
            }
            .show()
    }

    private fun onEpisodeChosen(activity: ContentActivity, item: ListItem, media: List<MediaItem>, which: Int) {
        // The recent entry stores the series key, not the episode, so Recently Viewed lists the
        // show.
        PrefsStore.addRecent(activity, "series", item.key)
        activity.launchPlayer(media, which)
    }

    /**
     * Builds a compact flat button. The default minimum sizes and the state animator are removed
     * so the fixed dp sizes from the caller apply, and buttonFocusListener marks the focused
     * button.
     */
    private fun createButton(text: String, onClick: () -> Unit): Button {
        val b = Button(this).apply {
            this.text = LanguageManager.translate(text)
            setTextColor(android.graphics.Color.WHITE)
            textSize = 12f
            isAllCaps = false
            maxLines = 1
            ellipsize = TextUtils.TruncateAt.END
            gravity = Gravity.CENTER
            minHeight = 0
            minimumHeight = 0
            minWidth = 0
            minimumWidth = 0
            setPadding(dpToPx(6), 0, dpToPx(6), 0)
            stateListAnimator = null
            background = this@ContentActivity.createRoundedBackground(0xFF6A5BC2.toInt(), 4)
            isFocusable = true
            onFocusChangeListener = buttonFocusListener()
            setOnClickListener { onClick() }
        }
        return b
    }

    /**
     * A focused button is fully opaque and 5% larger; an unfocused one drops to 90% opacity at
     * normal size.
     */
    private fun buttonFocusListener(): View.OnFocusChangeListener {
        return View.OnFocusChangeListener { v, hasFocus ->
            v.alpha = if (hasFocus) 1f else 0.9f
            v.scaleX = if (hasFocus) 1.05f else 1f
            v.scaleY = v.scaleX
        }
    }

    private fun getResizeMode(): Int {
        // Aspect setting 1 fills, 2 zooms, and any other value fits the video inside the view.
        return when (PrefsStore.getInt2(this, "aspect", 0)) {
            1 -> AspectRatioFrameLayout.RESIZE_MODE_FILL
            2 -> AspectRatioFrameLayout.RESIZE_MODE_ZOOM
            else -> AspectRatioFrameLayout.RESIZE_MODE_FIT
        }
    }

    private fun getTextSizePref(): Float {
        // Settings 0, 1 and 2 give 14, 16 and 19; any other value gives 16. The adapters subtract
        // 2 from this size for live lists.
        return when (PrefsStore.getInt2(this, "text", 1)) {
            0 -> 14f
            2 -> 19f
            else -> 16f
        }
    }

    /**
     * Recomputes filteredItems from the selected row and the search text and installs a new
     * adapter each time, which resets the list scroll. toggleFavorite restores the position
     * afterwards.
     */
    private fun filterItems() {
        // An out-of-range index, for example before any rows exist, falls back to All.
        val key = categoryRows.getOrNull(categoryIndex)?.key ?: "__all"
        val favorites = PrefsStore.getStringSet2(this, "fav")
        val base = when (key) {
            "__fav" -> visibleItems.filter { it.key in favorites }
            "__recent" -> PrefsStore.getRecent(this, type).mapNotNull { itemsById[it] }
            "__all" -> visibleItems
            else -> visibleItems.filter { it.category == key }
        }
        // Search is a case-insensitive substring match on the name, applied after the category
        // filter. A blank query, even one with only spaces, keeps the whole base list. Example:
        // "news" keeps "BBC NEWS" in the chosen category.
        filteredItems = if (searchQuery.isBlank()) base else base.filter { it.name.contains(searchQuery, true) }
        itemAdapter = ItemAdapter(filteredItems).also { adapter ->
            adapter.setSelectedKey(selectedItem?.key)
            itemList.adapter = adapter
        }
    }

    private fun refreshCategories() {
        // Hidden categories are stored by name for each section, but items refer to categories by
        // id, so the names are first mapped to ids.
        val hidden = PrefsStore.getStringSet2(this, "hide_$type")
        val hiddenKeys = categories.filter { it.name in hidden }.map { it.id }.toSet()
        visibleItems = if (hiddenKeys.isEmpty()) items else items.filter { it.category !in hiddenKeys }
        // Per-category counts use visibleItems, so the counts on the rows match what "All" shows.
        val counts = visibleItems.groupingBy { it.category }.eachCount()
        val favorites = PrefsStore.getStringSet2(this, "fav")
        // The three fixed rows come first, so real category rows start at index 3. categoryIndex
        // is kept across rebuilds and reset to All only when it runs past the end.
        categoryRows = buildList {
            // The Recently Viewed count includes only stored keys that still exist in this
            // playlist.
            add(Row("__recent", "Recently Viewed", PrefsStore.getRecent(this@ContentActivity, type).count { it in itemsById }))
            add(Row("__all", "All", visibleItems.size))
            add(Row("__fav", "Favorite", visibleItems.count { it.key in favorites }))
            categories.forEach { cat ->
                if (cat.id !in hiddenKeys) add(Row(cat.id, cat.name, counts[cat.id] ?: 0))
            }
        }
        if (categoryIndex >= categoryRows.size) categoryIndex = 1
        categoryAdapter = CategoryAdapter(categoryRows).also { adapter ->
            adapter.setSelectedIndex(categoryIndex)
            catList.adapter = adapter
        }
        filterItems()
    }

    /**
     * Toggling rebuilds both lists, since counts, stars and the Favorite row all depend on the
     * favorites set. The first visible position is saved before the rebuild and restored after it,
     * so the list does not jump to the top.
     */
    private fun toggleFavorite() {
        val item = selectedItem ?: return
        showToast(if (PrefsStore.toggleFavorite(this, item.key)) "Added to Favorites" else "Removed from Favorites")
        updateFavoriteButton()
        val first = itemList.firstVisiblePosition
        refreshCategories()
        itemList.setSelection(first)
    }

    private fun updateFavoriteButton() {
        // With nothing selected the key is empty, and the button offers to add.
        val id = selectedItem?.key.orEmpty()
        favBtn.text = LanguageManager.translate(if (id in PrefsStore.getStringSet2(this, "fav")) "Remove Favorite" else "Add to Favorite")
    }

    /**
     * key is a category id or one of the fixed keys __recent, __all and __fav, which filterItems
     * switches on; count is what the row displays.
     */
    data class Row(val key: String, val label: String, val count: Int)

    /**
     * Recycled rows hold the label and the count as children 0 and 1, and getView depends on that
     * order.
     */
    private inner class CategoryAdapter(private val rows: List<Row>) : BaseAdapter() {
        private var selectedIndex = -1
        fun setSelectedIndex(index: Int) { selectedIndex = index }
        override fun getCount(): Int = rows.size
        override fun getItem(position: Int): Any = rows[position]
        override fun getItemId(position: Int): Long = position.toLong()
        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            // convertView is reused when it is a LinearLayout, which every row this adapter
            // creates is.
            val row = convertView as? LinearLayout ?: LinearLayout(this@ContentActivity).apply {
                orientation = LinearLayout.HORIZONTAL
                gravity = Gravity.CENTER_VERTICAL
                setPadding(dpToPx(12), dpToPx(if (type == "live") 6 else 10), dpToPx(12), dpToPx(if (type == "live") 6 else 10))
                addView(this@ContentActivity.createTextView("", 16f).apply { maxLines = 1; ellipsize = TextUtils.TruncateAt.END }, createLayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
                addView(this@ContentActivity.createTextView("", if (type == "live") 13f else 15f, colorSlate))
            }
            val data = rows[position]
            val selected = position == selectedIndex
            val label = row.getChildAt(0) as TextView
            // Category names from the playlist also pass through translate, like the fixed row
            // labels.
            label.text = LanguageManager.translate(data.label)
            label.textSize = if (type == "live") getTextSizePref() - 2f else getTextSizePref()
            label.setTextColor(if (selected) accentColor else android.graphics.Color.WHITE)
            val count = row.getChildAt(1) as TextView
            count.text = data.count.toString()
            count.setTextColor(if (selected) accentColor else colorSlate)
            row.setBackgroundColor(if (selected) 0x33FFFFFF else android.graphics.Color.TRANSPARENT)
            return row
        }
    }

    /**
     * Recycled rows hold the number, logo and title as children 0, 1 and 2; the live layout uses
     * smaller rows and a single title line.
     */
    private inner class ItemAdapter(private val items: List<ListItem>) : BaseAdapter() {
        private var selectedKey: String? = null
        fun setSelectedKey(key: String?) { selectedKey = key }
        override fun getCount(): Int = items.size
        override fun getItem(position: Int): Any = items[position]
        override fun getItemId(position: Int): Long = position.toLong()
        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            val row = convertView as? LinearLayout ?: LinearLayout(this@ContentActivity).apply {
                orientation = LinearLayout.HORIZONTAL
                gravity = Gravity.CENTER_VERTICAL
                val liveList = type == "live"
                setPadding(dpToPx(8), dpToPx(if (liveList) 2 else 4), dpToPx(8), dpToPx(if (liveList) 2 else 4))
                minimumHeight = dpToPx(if (liveList) 31 else 54)
                val numberW = dpToPx(if (liveList) 36 else 40)
                val logoW = dpToPx(if (liveList) 26 else 44)
                addView(this@ContentActivity.createTextView("", if (liveList) 12f else 13f, colorSlate).apply { gravity = Gravity.CENTER }, createLayoutParams(numberW, ViewGroup.LayoutParams.WRAP_CONTENT))
                addView(ImageView(this@ContentActivity).apply { scaleType = ImageView.ScaleType.FIT_CENTER }, createLayoutParams(logoW, logoW).also { it.rightMargin = dpToPx(8) })
                addView(this@ContentActivity.createTextView("", 16f).apply { maxLines = if (liveList) 1 else 2; ellipsize = TextUtils.TruncateAt.END }, createLayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
            }
            // A num of zero or less leaves the number column blank.
            val item = items[position]
            (row.getChildAt(0) as TextView).text = if (item.num > 0) item.num.toString() else ""
            ImageLoader.load(item.icon, row.getChildAt(1) as ImageView)
            val rowTitle = row.getChildAt(2) as TextView
            // The favorites set is read again for each row, so a star appears as soon as the list
            // redraws after a toggle.
            rowTitle.text = (if (item.key in PrefsStore.getStringSet2(this@ContentActivity, "fav")) "★ " else "") + item.name
            rowTitle.textSize = if (type == "live") getTextSizePref() - 2f else getTextSizePref()
            rowTitle.setTextColor(if (item.key == selectedKey) accentColor else android.graphics.Color.WHITE)
            return row
        }
    }
}
