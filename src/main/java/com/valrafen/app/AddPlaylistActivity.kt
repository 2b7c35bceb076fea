/*
 * Lets the user add a new playlist or edit a stored one, either as an M3U URL or as Xtream server
 * credentials. The screen is built in code in onCreate, and the mode field records which tab is
 * active. The paste button, the save button and setTabSelected all read that field. Xtream entries
 * are saved only after a background login check posts a success to onLoginResult. When adding,
 * RefreshTask polls RemoteConfig every 6 seconds between onResume and onPause, and it leaves for
 * the home screen once the stored panel list grows.
 */
package com.valrafen.app

import android.app.Activity
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import com.google.zxing.BarcodeFormat
import com.google.zxing.qrcode.QRCodeWriter
import app.core.DeviceIds
import app.core.Formats
import app.core.LanguageManager
import app.core.UiScaleHelper

class AddPlaylistActivity : Activity() {

    // Modalità corrente: 0 = M3U, 1 = Xtream
    private var mode = 0

    // Indice di modifica (-1 = aggiunta nuova)
    private var editIndex = -1

    /**
     * Bound to the main looper, so RefreshTask itself runs on the UI thread. The network work it
     * starts goes to a separate thread.
     */
    private val handler = Handler(Looper.getMainLooper())
    private val refreshTask = RefreshTask()

    /**
     * Reschedules itself after each run, so polling repeats every 6000 ms until removeCallbacks in
     * onPause stops it.
     */
    private inner class RefreshTask : Runnable {
        override fun run() {
            fetchInBackground()
            handler.postDelayed(this, 6000)
        }
    }

    // ---- Salvataggio: aggiunta nuova (con check duplicati) oppure modifica ----

    private fun savePlaylist(playlist: Playlist) {
        // In edit mode the old cacheKey is read before replacePanel overwrites the entry, so sync
        // receives both the new playlist and the key it replaces. The activity then just finishes
        // and returns to the previous screen.
        if (editIndex >= 0) {
            val old = PanelStore.loadPanels(this)
                .getOrNull(editIndex)?.cacheKey
            PanelStore.replacePanel(this, editIndex, playlist)
            PlaylistSyncManager.sync(this, playlist, old)
            showToast(this, "Saved")
            finish()
        } else {
            // Nuovo: il limite si controlla solo se non è un duplicato.
            val duplicate = PanelStore.loadPanels(this)
                .any { it.cacheKey == playlist.cacheKey }

            // The limit check is skipped for a duplicate: re-adding a playlist whose cacheKey
            // already exists goes straight to addPanel.
            if (!duplicate && PanelStore.loadPanels(this).size >= Int.MAX_VALUE) {
                showToast(this, "")
                return
            }

            PanelStore.addPanel(this, playlist)
            PlaylistSyncManager.sync(this, playlist)

            // NEW_TASK together with CLEAR_TASK drops the whole back stack, so Back from home
            // cannot return to this form.
            startActivity(
                Intent(this, HomeActivity::class.java)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
            )
            finish()
        }
    }

    // ---- Helper interfaccia ----

    private fun createFieldRow(label: String, vararg fields: EditText): LinearLayout {
        // Produces a vertical block with the label on top and each given field stretched to full
        // width beneath it, in argument order.
        val row = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }

        val labelView = createTextView(this, label, 16f).apply {
            setPadding(0, dpToPx(this@AddPlaylistActivity, 14), 0, dpToPx(this@AddPlaylistActivity, 6))
        }
        row.addView(labelView)

        for (field in fields) {
            row.addView(field, createLayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            ))
        }

        return row
    }

    // ---- Cambio tab M3U / Xtream ----

    private fun onM3uTabClicked(
        tabM3u: TextView,
        tabXtream: TextView,
        fieldUrl: EditText,
        rowServer: EditText,
        labelUrl: TextView,
        rowXtreamFields: LinearLayout,
        view: View?
    ) {
        setTabSelected(tabM3u, tabXtream, fieldUrl, rowServer, labelUrl, rowXtreamFields, 0)
    }

    private fun onXtreamTabClicked(
        tabM3u: TextView,
        tabXtream: TextView,
        fieldUrl: EditText,
        rowServer: EditText,
        labelUrl: TextView,
        rowXtreamFields: LinearLayout,
        view: View?
    ) {
        setTabSelected(tabM3u, tabXtream, fieldUrl, rowServer, labelUrl, rowXtreamFields, 1)
    }

    private fun setTabSelected(
        tabM3u: TextView,
        tabXtream: TextView,
        fieldUrl: EditText,
        rowServer: EditText,
        labelUrl: TextView,
        rowXtreamFields: LinearLayout,
        newMode: Int
    ) {
        // Must be set first, because the paste and save handlers read mode later to decide which
        // fields to use.
        mode = newMode

        tabM3u.setTextColor(if (mode == 0) Color.WHITE else dividerColor)
        tabXtream.setTextColor(if (mode == 1) Color.WHITE else dividerColor)
        tabM3u.setBackgroundColor(if (mode == 0) 0x33FFFFFF else Color.TRANSPARENT)
        tabXtream.setBackgroundColor(if (mode == 1) 0x33FFFFFF else Color.TRANSPARENT)

        // The M3U URL field and the Xtream server field occupy the same slot, and only one of them
        // is visible at a time. Tab 0 shows the URL field and hides the server field and the
        // username/password row; tab 1 does the reverse.
        fieldUrl.visibility = if (mode == 0) View.VISIBLE else View.GONE
        rowServer.visibility = if (mode == 1) View.VISIBLE else View.GONE
        labelUrl.text = LanguageManager.translate(if (mode == 0) "Enter M3U" else "Server URL")

        // Riga username/password visibile solo in Xtream
        rowXtreamFields.visibility = if (mode == 1) View.VISIBLE else View.GONE
    }

    // ---- Polling di attesa ----

    private fun fetchInBackground() {
        // A new thread is started on every poll so the main-looper handler never blocks on
        // RemoteConfig or the store.
        Thread { fetchPlaylist() }.start()
    }

    /**
     * Controlla l'attivazione: se arriva un URL lo aggiunge come "Panel" e,
     * se la lista è cresciuta, apre la home sul thread UI.
     */
    private fun fetchPlaylist() {
        // The panel count is taken before the activation check, and only a strictly larger count
        // afterwards triggers navigation. For example, 2 panels before and 3 after opens home; 2
        // and 2 keeps polling.
        val before = PanelStore.loadPanels(this).size
        val result = ActivationApi.activate(this)
        if (result != null && result.activated) {
            result.playlistUrl?.let {
                PanelStore.addDefaultPanel(this, Playlist.Companion.fromUrl("Panel", it))
            }
        }
        if (PanelStore.loadPanels(this).size > before) {
            // This runs on a worker thread, so navigation must be posted back to the UI thread.
            runOnUiThread { onPlaylistReceived() }
        }
    }

    /** Apre la home e chiude l'activity: invocato sul thread UI. */
    private fun onPlaylistReceived() {
        // Guards against a late poll result arriving after the activity is already closing.
        if (isFinishing) return
        showToast(this, "Playlist received")
        startActivity(Intent(this, HomeActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK))
        finish()
    }

    // ---- QR code ----

    /** Genera un QR come bitmap; null in caso di errore. */
    private fun createQrBitmap(content: String, size: Int): Bitmap? {
        return try {
            // The matrix is requested at exactly size×size, so each matrix cell maps one-to-one to
            // a bitmap pixel in the loop below.
            val matrix = QRCodeWriter().encode(content, BarcodeFormat.QR_CODE, size, size)
            val bmp = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888)
            for (x in 0 until size) {
                for (y in 0 until size) {
                    bmp.setPixel(x, y, if (matrix.get(x, y)) Color.BLACK else Color.WHITE)
                }
            }
            bmp
        } catch (e: Exception) {
            null
        }
    }

    private fun buildHomeUrl(): String {
        // Anything from the first '#' onward and any trailing slashes are removed. A fallback like
        // "<base>/#x" becomes "<base>", and the result is then "<base>/?mac=…#home".
        val base = ActivationApi.secondaryText.substringBefore("#").trimEnd('/')
        val mac = DeviceIds.getMacAddress(this)
        // Uri.encode escapes the MAC's separators, so "AA:BB" is sent as "AA%3ABB".
        return "$base/?mac=${Uri.encode(mac)}#home"
    }

    // ---- Verifica del login Xtream ----

    /**
     * Chiamato prima di salvare una playlist Xtream: prova il login.
     * Se non c'è risposta o auth vale "0" non salva nulla e mostra un errore.
     */
    private fun checkLogin(playlist: Playlist) {
        // Runs on the worker thread started by the save button, because fetchUserInfo is a
        // blocking call.
        val api = IptvApiClient(playlist)
        val info = api.fetchUserInfo()
        // A null response fails the check. Any auth value other than "0" counts as a successful
        // login.
        val ok = info != null && Formats.optString(info, "auth") != "0"
        runOnUiThread { onLoginResult(ok, playlist) }
    }

    /** Esito del check di login: salva o avvisa. Invocato sul thread UI. */
    private fun onLoginResult(ok: Boolean, playlist: Playlist) {
        if (ok) {
            savePlaylist(playlist)
        } else {
            showToast(this, "Login failed. Check server, username and password")
        }
    }

    override fun attachBaseContext(base: Context) {
        // Every view in this activity is built against the scaled context, so dp sizes follow
        // UiScaleHelper.
        super.attachBaseContext(UiScaleHelper.scaleContext(base))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        applyImmersiveMode(this)

        // In modalità modifica recuperiamo il pannello esistente. Se è
        // bloccato non si apre affatto: avvisa e chiudi.
        editIndex = intent.getIntExtra("edit", -1)
        val editing = if (editIndex >= 0)
            PanelStore.loadPanels(this).getOrNull(editIndex) else null
        // The locked check runs before any UI is built, so a locked panel never shows the form.
        if (editing != null && editing.locked) {
            showToast(this, "This playlist is locked by the administrator")
            finish()
            return
        }

        // ---- Root (scrollabile) ----
        val root = ScrollView(this).apply {
            background = createGradientBackground(this@AddPlaylistActivity)
            // Lets the content stretch to at least the screen height, while still scrolling on
            // small displays.
            isFillViewport = true
        }

        // ---- Contenitore principale ----
        val container = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(
                dpToPx(this@AddPlaylistActivity, 28), dpToPx(this@AddPlaylistActivity, 12),
                dpToPx(this@AddPlaylistActivity, 28), dpToPx(this@AddPlaylistActivity, 16)
            )
        }
        root.addView(container)

        // ---- Header: freccia + titolo (centrato) ----
        val headerRow = FrameLayout(this)

        // Freccia indietro a sinistra
        val btnBack = createTextView(this, "←", 30f).apply {
            setPadding(dpToPx(this@AddPlaylistActivity, 8), 0, dpToPx(this@AddPlaylistActivity, 16), 0)
            isClickable = true; isFocusable = true
            setOnClickListener { finish() }
        }
        // START with CENTER_VERTICAL pins the arrow to the left. The title's plain CENTER keeps it
        // centred across the full header width, regardless of the arrow.
        headerRow.addView(btnBack, FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT,
            ViewGroup.LayoutParams.WRAP_CONTENT,
            Gravity.CENTER_VERTICAL or Gravity.START
        ))

        // Titolo centrato
        val title = createTextView(this,
            if (editing != null) "EDIT PLAYLIST" else "ADD PLAYLIST",
            22f
        ).also { headerRow.addView(it, FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT,
            ViewGroup.LayoutParams.WRAP_CONTENT,
            Gravity.CENTER
        )) }
        container.addView(headerRow, createLayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT
        ))

        // ---- Tab Bar ----
        val tabBar = LinearLayout(this).apply {
            orientation = LinearLayout.HORIZONTAL
            gravity = Gravity.CENTER
        }
        val tabM3u = createTextView(this, "ADD M3U URL", 18f, dividerColor, true)
        val tabXtream = createTextView(this, "XTREAM-CODES-API", 18f, dividerColor, true)

        // Both tabs get the same padding and are focusable, so they can be reached by D-pad as
        // well as by touch.
        for (tab in listOf(tabM3u, tabXtream)) {
            tab.setPadding(
                dpToPx(this, 20), dpToPx(this, 12),
                dpToPx(this, 20), dpToPx(this, 12)
            )
            tab.isClickable = true
            tab.isFocusable = true
        }

        tabBar.addView(tabM3u)
        tabBar.addView(tabXtream)
        container.addView(tabBar, createLayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT
        ))

        // ---- Riquadro principale ----
        val formContainer = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            background = createRoundedBackground(this@AddPlaylistActivity, 0x44FFFFFF, 6)
            setPadding(
                dpToPx(this@AddPlaylistActivity, 24), dpToPx(this@AddPlaylistActivity, 18),
                dpToPx(this@AddPlaylistActivity, 24), dpToPx(this@AddPlaylistActivity, 18)
            )
        }
        val formParams = createLayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT
        )
        formParams.topMargin = dpToPx(this, 8)
        container.addView(formContainer, formParams)

        // ---- MAC Address nel riquadro ----
        val macRow = LinearLayout(this).apply { orientation = LinearLayout.HORIZONTAL }
        val macLabel = createTextView(this, "●  Mac Address", 17f)
        // Weight 1 with width 0 pushes the MAC value to the right edge of the row.
        macRow.addView(macLabel, createWeightedParams(0,
            ViewGroup.LayoutParams.WRAP_CONTENT, 1f
        ))
        val macValue = createTextView(this, DeviceIds.getMacAddress(this), 17f)
        macRow.addView(macValue)
        formContainer.addView(macRow, createLayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT
        ))

        // ---- Campi di input ----
        val fieldName = createInputField(this, "name")

        // Campi M3U
        val fieldUrl = createInputField(this, "http://server_domain:8080/playlist.m3u")
        val fieldServer = createInputField(this, "http://server_domain:8080")

        // Campi Xtream
        val fieldUser = createInputField(this, "username")
        // The trailing true is passed to createInputField for the password field only.
        val fieldPass = createInputField(this, "password", true)

        // Riga campi (name + m3u + qr in orizzontale)
        val rowFields = LinearLayout(this).apply {
            orientation = LinearLayout.HORIZONTAL
        }
        // Contenitore sinistro: name + m3u + pulsante incolla
        val leftField = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
        }
        // The left column takes all the width the optional QR column does not use.
        rowFields.addView(leftField, createWeightedParams(
            0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f
        ))

        formContainer.addView(rowFields, createLayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT
        ))

        // Riga name + m3u nella leftField
        val rowNameM3u = LinearLayout(this).apply { orientation = LinearLayout.HORIZONTAL }
        leftField.addView(rowNameM3u, createLayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT
        ))

        // Name field
        val nameRow = createFieldRow("Playlist Name", fieldName)
        // The name and URL blocks both have weight 1, so they split the row evenly, separated by a
        // 14 dp right margin.
        val nameParams = createWeightedParams(
            0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f
        )
        nameParams.rightMargin = dpToPx(this, 14)
        rowNameM3u.addView(nameRow, nameParams)

        // M3U Url + Server field + Incolla (mostrati/nascosti a seconda del tab)
        val rowM3u = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        val labelM3u = createTextView(this, "Enter M3U", 16f)
        labelM3u.setPadding(0, dpToPx(this, 14), 0, dpToPx(this, 6))
        rowM3u.addView(labelM3u)
        rowM3u.addView(fieldUrl, createLayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT
        ))
        // Il campo server va nella stessa riga M3U: lo mostriamo al posto
        // del campo URL sopra quando il tab è Xtream.
        rowM3u.addView(fieldServer, createLayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT
        ))

        // Pulsante "Incolla" sotto il campo URL: incolla dal clipboard nel
        // campo attivo (url M3U o server Xtream).
        val btnPaste = createButton(this, "Paste from clipboard", scrimColor) {
            // Only the first clip item is used. It is coerced to text and trimmed, so
            // whitespace-only content counts as empty.
            val cm = getSystemService(CLIPBOARD_SERVICE) as ClipboardManager
            val text = cm.primaryClip?.getItemAt(0)?.coerceToText(this)?.toString()?.trim().orEmpty()
            if (text.isEmpty()) {
                showToast(this, "Clipboard is empty")
            } else {
                (if (mode == 0) fieldUrl else fieldServer).setText(text)
            }
        }
        val pasteParams = createLayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, dpToPx(this, 40)
        )
        pasteParams.topMargin = dpToPx(this, 8)
        rowM3u.addView(btnPaste, pasteParams)

        val m3uParams = createWeightedParams(
            0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f
        )
        rowNameM3u.addView(rowM3u, m3uParams)

        // Riga username + password (visibile solo in Xtream)
        val rowXtream = LinearLayout(this).apply { orientation = LinearLayout.HORIZONTAL }
        val userParams = createWeightedParams(
            0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f
        )
        userParams.rightMargin = dpToPx(this, 14)
        rowXtream.addView(createFieldRow("Username", fieldUser), userParams)
        rowXtream.addView(createFieldRow("Password", fieldPass), createWeightedParams(
            0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f
        ))
        leftField.addView(rowXtream, createLayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT
        ))

        // Colonna destra (solo in aggiunta): QR code con l'indirizzo della
        // home per questo MAC.
        if (editing == null) {
            val homeUrl = buildHomeUrl()
            // The bitmap is 120 dp. The ImageView below is 132 dp with 6 dp padding on each side:
            // 120 + 2×6 = 132, so the code is drawn unscaled inside a white border.
            val qrSize = dpToPx(this, 120)
            val qrBitmap = createQrBitmap(homeUrl, qrSize)
            if (qrBitmap != null) {
                val qrColumnContainer = LinearLayout(this).apply {
                    orientation = LinearLayout.VERTICAL
                    gravity = Gravity.CENTER
                }
                val qrImage = ImageView(this).apply {
                    setImageBitmap(qrBitmap)
                    setBackgroundColor(Color.WHITE)
                    setPadding(dpToPx(this@AddPlaylistActivity, 6),
                        dpToPx(this@AddPlaylistActivity, 6),
                        dpToPx(this@AddPlaylistActivity, 6),
                        dpToPx(this@AddPlaylistActivity, 6))
                }
                qrColumnContainer.addView(qrImage, createLayoutParams(
                    dpToPx(this@AddPlaylistActivity, 132),
                    dpToPx(this@AddPlaylistActivity, 132)
                ))
                val qrLabel = createTextView(this, "Or scan to add\nfrom your phone", 12f, dividerColor).apply {
                    gravity = Gravity.CENTER
                    setPadding(0, dpToPx(this@AddPlaylistActivity, 6), 0, 0)
                }
                qrColumnContainer.addView(qrLabel)

                // MATCH_PARENT height stretches the QR column to the height of the input fields
                // next to it.
                val columnParams = createLayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.MATCH_PARENT
                )
                columnParams.leftMargin = dpToPx(this, 20)
                rowFields.addView(qrColumnContainer, columnParams)
            }
        }

        // ---- Click tab M3U ----
        tabM3u.setOnClickListener {
            onM3uTabClicked(tabM3u, tabXtream, fieldUrl, fieldServer, labelM3u, rowXtream, it)
        }
        // ---- Click tab Xtream ----
        tabXtream.setOnClickListener {
            onXtreamTabClicked(tabM3u, tabXtream, fieldUrl, fieldServer, labelM3u, rowXtream, it)
        }
        // Stato iniziale
        setTabSelected(tabM3u, tabXtream, fieldUrl, fieldServer, labelM3u, rowXtream, 0)

        // Modalità modifica: pre-compila i campi con la playlist esistente.
        if (editing != null) {
            fieldName.setText(editing.name)
            // Editing an Xtream panel switches the tab before filling the fields, so mode is 1 if
            // the user presses SAVE without touching the tabs.
            if (!editing.isXtream) {
                fieldUrl.setText(editing.url)
            } else {
                setTabSelected(tabM3u, tabXtream, fieldUrl, fieldServer, labelM3u, rowXtream, 1)
                fieldServer.setText(editing.server)
                fieldUser.setText(editing.username)
                fieldPass.setText(editing.password)
            }
        }

        // ---- Pulsante Add Playlist / SAVE ----
        val btnAddPlaylist = createButton(
            this,
            if (editing != null) "SAVE" else "ADD PLAYLIST",
            gradientStartColor
        ) {
            // Validazione + conferma logica alla pressione del pulsante.
            val name = fieldName.text.toString().trim()
            // Only the fields of the active mode are read. Text left in the hidden fields is
            // ignored.
            if (mode == 0) {
                val url = fieldUrl.text.toString().trim()
                // A prefix check only, so both http and https pass. A value like "www…" is
                // rejected.
                if (!url.startsWith("http")) {
                    showToast(this, "Enter a valid URL (http...)")
                    return@createButton
                }
                savePlaylist(Playlist.Companion.fromUrl(name.ifBlank { "Playlist" }, url))
            } else {
                val server = fieldServer.text.toString().trim().trimEnd('/')
                val user = fieldUser.text.toString().trim()
                val pass = fieldPass.text.toString().trim()
                if (server.isEmpty() || user.isEmpty() || pass.isEmpty()) {
                    showToast(this, "Fill server, username and password")
                    return@createButton
                }
                val fullServer = if (server.startsWith("http")) server else "http://$server"
                val xt = Playlist(
                    name.ifBlank { "Xtream" }, "xtream", "", fullServer, user, pass, false
                )
                // Verifica il login con le credenziali inserite prima del
                // salvataggio: se fallisce non si salva nulla.
                showToast(this, "Checking login...")
                // Nothing is saved here; checkLogin decides on its worker thread and hands the
                // result back to onLoginResult on the UI thread.
                Thread { checkLogin(xt) }.start()
            }
        }
        val btnParams = createLayoutParams(
            dpToPx(this, 260), dpToPx(this, 52)
        )
        btnParams.topMargin = dpToPx(this, 22)
        btnParams.gravity = Gravity.CENTER_HORIZONTAL
        container.addView(btnAddPlaylist, btnParams)

        setContentView(root)
    }

    override fun onResume() {
        super.onResume()
        // In modifica nessun polling.
        if (editIndex < 0) {
            // Removing before posting keeps at most one pending RefreshTask, even when onResume
            // runs repeatedly.
            handler.removeCallbacks(refreshTask)
            handler.postDelayed(refreshTask, 6000)
        }
    }

    override fun onPause() {
        super.onPause()
        // Removal is unconditional; in edit mode nothing was posted, so it has no effect there.
        handler.removeCallbacks(refreshTask)
    }
}
