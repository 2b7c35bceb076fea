/*
 * Holds ScreenTest, the base class of the screen tests, together with the tests for the splash,
 * crash handling, the playlist list and the add/edit form. ScreenTest works on Robolectric's
 * paused main looper: idle advances its clock, waitFor polls while background threads finish and
 * post back, and the finders walk the view tree by text or hint. started() consumes intents from
 * an activity's queue, so each call sees the next one. StartAndPlaylistsTest shares one
 * PanelServer across its tests and points its playlists at baseUrl().
 */
package com.valrafen.app

import android.app.Activity
import android.app.AlertDialog
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.os.Looper
import android.os.SystemClock
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import app.core.DeviceIds
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast
import stubs.PanelServer
import java.security.Permission
import java.time.Duration

/** Drives the app's screens the way a user does: finds views by their text, idles the main looper. */
abstract class ScreenTest {
    protected val app: Context = RuntimeEnvironment.getApplication()

    /**
     * Advances the main looper's clock by ms and runs whatever falls due; this is how timed posts
     * such as the splash delay are reached.
     */
    protected fun idle(ms: Long = 10) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    /** Idles the main looper in small steps until [done] holds (background threads post back to it), at most 10 s. */
    protected fun waitFor(done: () -> Boolean) {
        // The limit is 10 s of wall time, not looper time, because the awaited work runs on real
        // threads.
        val end = System.currentTimeMillis() + 10_000
        while (!done()) {
            if (System.currentTimeMillis() > end) fail("timed out")
            // The short sleep gives those threads time to run between idles.
            idle(); Thread.sleep(3)
        }
    }

    /**
     * Walks the tree depth-first with each parent before its children, so first() returns the
     * outermost, earliest match.
     */
    protected fun viewsOf(v: View): List<View> = if (v is ViewGroup) listOf(v) + (0 until v.childCount).flatMap { viewsOf(v.getChildAt(it)) } else listOf(v)
    protected fun Activity.texts() = viewsOf(window.decorView).filterIsInstance<TextView>().map { it.text.toString() }
    /**
     * Buttons are TextViews, so they are skipped to let a label and a button share a text. When
     * nothing matches, first() throws NoSuchElementException.
     */
    protected fun Activity.text(t: String) = viewsOf(window.decorView).first { it is TextView && it !is Button && it.text.toString() == t } as TextView
    protected fun Activity.button(t: String) = viewsOf(window.decorView).first { it is Button && it.text.toString() == t }
    /**
     * Fields are found by their hint, because their text changes as the test types into them.
     */
    protected fun Activity.field(hint: String) = viewsOf(window.decorView).first { it is EditText && it.hint.toString() == hint } as EditText
    protected fun dialog(): AlertDialog = ShadowAlertDialog.getLatestAlertDialog()
    /** Presses a button of the latest dialog; its listener runs from the main looper. */
    protected fun press(which: Int) { dialog().getButton(which).performClick(); idle() }
    protected fun toast(): String? = ShadowToast.getTextOfLatestToast()?.toString()
    /**
     * nextStartedActivity removes the intent it returns, so a second call for the same start gets
     * the next intent or null.
     */
    protected fun started(a: Activity): Intent = shadowOf(a).nextStartedActivity
    private val clipboardManager get() = app.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
    /**
     * Reads the first item of the primary clip; copy() writes a plain-text clip with an empty
     * label.
     */
    protected fun clipboard() = clipboardManager.primaryClip!!.getItemAt(0).text.toString()
    protected fun copy(text: String) = clipboardManager.setPrimaryClip(ClipData.newPlainText("", text))
}

@RunWith(RobolectricTestRunner::class)
class StartAndPlaylistsTest : ScreenTest() {
    companion object {
        lateinit var server: PanelServer
        @BeforeClass @JvmStatic fun up() { server = PanelServer.start(0) }
        @AfterClass @JvmStatic fun down() = server.stop()
    }

    @Test
    fun splashGoesOnThroughTheDisclaimerOnceThenStraightToPlaylists() {
        // First run: nothing before 4.5 s, then the disclaimer; Exit leaves without accepting.
        val created = SystemClock.uptimeMillis()
        var splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get() // runs the entry animations
        // Measuring from before setup makes this idle end 4.4 s after creation however long setup
        // took, so no dialog may exist yet.
        idle(created + 4400 - SystemClock.uptimeMillis())
        assertNull(ShadowAlertDialog.getLatestAlertDialog())
        // 300 ms more reaches 4.7 s, past the 4.5 s post, so the disclaimer is now showing.
        idle(300)
        assertEquals("Exit", dialog().getButton(DialogInterface.BUTTON_NEGATIVE).text)
        press(DialogInterface.BUTTON_NEGATIVE)
        assertTrue(splash.isFinishing)
        assertNull(shadowOf(splash).nextStartedActivity)

        // Next start: a tap asks again; "I understand" opens the playlists, and the 4.5 s post does nothing more.
        splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        // A tap on the root content view brings the disclaimer up without waiting for the timer.
        splash.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0).performClick()
        val disclaimer = dialog()
        assertTrue(disclaimer.isShowing)
        assertEquals("I understand", disclaimer.getButton(DialogInterface.BUTTON_POSITIVE).text)
        press(DialogInterface.BUTTON_POSITIVE)
        assertEquals(PlaylistsActivity::class.java.name, started(splash).component!!.className)
        idle(5000)
        assertNull(shadowOf(splash).nextStartedActivity)

        // Accepted once: the D-pad centre goes straight on without a dialog, to the empty playlists screen.
        splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        // onKeyDown returns true for the centre key, and the latest dialog is still the earlier
        // one, which shows no new dialog was opened.
        assertTrue(splash.onKeyDown(KeyEvent.KEYCODE_DPAD_CENTER, KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_CENTER)))
        assertSame(disclaimer, ShadowAlertDialog.getLatestAlertDialog())
        // The started intent builds the playlists screen, which with no panels shows the empty
        // state next to the add tile.
        val playlists = Robolectric.buildActivity(PlaylistsActivity::class.java, started(splash)).setup().get()
        assertTrue(playlists.texts().containsAll(listOf("+", "Add Playlist", "No playlist added")))
    }

    @Test
    fun uncaughtExceptionShowsTheTrimmedTraceWhichCopies() {
        val old = System.getSecurityManager()
        // System.exit passes through checkExit, so throwing there keeps the test JVM alive and
        // carries the status out. checkPermission allows everything else, including restoring the
        // old manager.
        System.setSecurityManager(object : SecurityManager() {
            override fun checkPermission(perm: Permission) {}
            override fun checkExit(status: Int) = throw SecurityException("exit $status")
        })
        try {
            // The message alone is 7004 characters, so the trace has to be cut, keeping its start.
            Thread.getDefaultUncaughtExceptionHandler()!!.uncaughtException(Thread.currentThread(), RuntimeException("boom" + "x".repeat(7000)))
            fail("the handler ends the process")
        } catch (e: SecurityException) {
            // The handler ends with exit status 10 after it starts the crash screen.
            assertEquals("exit 10", e.message)
        } finally {
            System.setSecurityManager(old)
        }
        // The crash screen is started from the application, so its intent is read from the
        // application's shadow.
        val intent = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
        assertEquals(CrashActivity::class.java.name, intent.component!!.className)
        val trace = intent.getStringExtra("trace")!!
        assertEquals(6000, trace.length)
        assertTrue(trace.startsWith("java.lang.RuntimeException: boomxxx"))

        val crash = Robolectric.buildActivity(CrashActivity::class.java, intent).setup().get()
        assertTrue(trace in crash.texts())
        // Copy puts the whole trace on the clipboard and confirms with a toast.
        crash.button("Copy").performClick()
        assertEquals(trace, clipboard())
        assertEquals("Copied", toast())
    }

    @Test
    fun playlistsShowTilesStatusAndOpenHoldMenuAndReload() {
        val xt = Playlist("Stub Xtream", "xtream", "", server.baseUrl(), "demo", "demo", false)
        val m3u = Playlist.Companion.fromUrl("Stub M3U", server.baseUrl() + "/playlist.m3u")
        PanelStore.addPanel(app, xt)
        PanelStore.addPanel(app, m3u) // the last added is active

        // With an active playlist and no "pick" extra it goes straight to home.
        val direct = Robolectric.buildActivity(PlaylistsActivity::class.java).setup().get()
        assertTrue(direct.isFinishing)
        assertEquals(HomeActivity::class.java.name, started(direct).component!!.className)

        // The "pick" extra keeps the screen open even though a playlist is active.
        val a = Robolectric.buildActivity(PlaylistsActivity::class.java, Intent(app, PlaylistsActivity::class.java).putExtra("pick", true)).setup().get()
        fun card(name: String) = a.text(name).parent as ViewGroup
        // The first child of each card marks the active playlist with a tick and the others with a
        // play sign.
        assertEquals("✔", (card("Stub M3U").getChildAt(0) as TextView).text)
        assertEquals("▶", (card("Stub Xtream").getChildAt(0) as TextView).text)
        assertTrue(a.texts().containsAll(listOf("+", "M3U", "Xtream Codes", "Panel not connected", "Mac Address", "Device Key", "v1.0.0")))

        // The MAC copies on tap; Reload reports the count once the (unreachable) activation check ends.
        val mac = DeviceIds.getMacAddress(a)
        a.text(mac).performClick()
        assertEquals(mac, clipboard())
        assertEquals("MAC copied", toast())
        (a.text("⟳  Reload playlists").parent as View).performClick()
        assertEquals("Reloading...", toast())
        waitFor { toast() != "Reloading..." }
        assertEquals("Reloaded · 2 playlist(s)", toast())

        // Hold: Connect / Edit / Delete; Edit opens the editor on that index, Delete asks first.
        card("Stub M3U").performLongClick()
        assertEquals(listOf("Connect", "Edit", "Delete"), shadowOf(dialog()).items.map { it.toString() })
        shadowOf(dialog()).clickOnItem(1)
        // Edit passes the card's list index as the "edit" extra: 1 for the second playlist added.
        started(a).let { assertEquals(AddPlaylistActivity::class.java.name, it.component!!.className); assertEquals(1, it.getIntExtra("edit", -1)) }
        card("Stub M3U").performLongClick()
        shadowOf(dialog()).clickOnItem(2)
        assertEquals("Delete playlist?", shadowOf(dialog()).title)
        // Confirming removes the entry from storage and redraws the cards.
        press(DialogInterface.BUTTON_POSITIVE)
        assertEquals(listOf(xt), PanelStore.loadPanels(app))
        assertFalse("Stub M3U" in a.texts())

        // Tap opens a playlist: it becomes active and home starts in a new task. A reload still
        // running then leaves the screen as it is.
        (a.text("⟳  Reload playlists").parent as View).performClick()
        // The content root is kept to check later that the finished screen was not rebuilt.
        val shown = a.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0)
        card("Stub Xtream").performClick()
        // Tapping a card makes that playlist active before home starts.
        assertEquals(xt, PanelStore.getActivePanel(app))
        assertEquals(HomeActivity::class.java.name, started(a).component!!.className)
        assertTrue(a.isFinishing)
        // Waits until no thread is inside reloadInBackground, meaning the reload started above has
        // ended, then idles so anything it posted runs.
        waitFor { Thread.getAllStackTraces().keys.none { t -> t.stackTrace.any { it.methodName == "reloadInBackground" } } }
        idle()
        // The same root view shows that the late reload result did not redraw the finishing
        // screen.
        assertSame(shown, a.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0))
    }

    @Test
    fun addM3uAndXtreamAgainstTheStandInThenEditAndLockedRefusal() {
        val base = server.baseUrl()
        // M3U tab (with the QR code when adding): a link that is not http is refused, a valid one
        // (pasted) is saved and opens home.
        val add = Robolectric.buildActivity(AddPlaylistActivity::class.java).setup().get()
        // The QR hint appears only when adding, never in edit mode.
        assertTrue("Or scan to add\nfrom your phone" in add.texts())
        add.field("name").setText("My M3U")
        // The link has no scheme, so it is refused and nothing is stored.
        add.field("http://server_domain:8080/playlist.m3u").setText("127.0.0.1/playlist.m3u")
        add.button("ADD PLAYLIST").performClick()
        assertEquals("Enter a valid URL (http...)", toast())
        assertTrue(PanelStore.loadPanels(app).isEmpty())
        copy("$base/playlist.m3u")
        // Paste copies the clipboard into the link field of the tab being shown.
        add.button("Paste from clipboard").performClick()
        add.button("ADD PLAYLIST").performClick()
        // The saved entry equals what fromUrl builds from the same name and link.
        assertEquals(listOf(Playlist.Companion.fromUrl("My M3U", "$base/playlist.m3u")), PanelStore.loadPanels(app))
        assertEquals(HomeActivity::class.java.name, started(add).component!!.className)

        // Xtream tab: empty fields refused, a bad login refused by the panel, a good one saved.
        val x = Robolectric.buildActivity(AddPlaylistActivity::class.java).setup().get()
        x.text("XTREAM-CODES-API").performClick()
        x.button("ADD PLAYLIST").performClick()
        assertEquals("Fill server, username and password", toast())
        copy(base.removePrefix("http://") + "/")
        x.button("Paste from clipboard").performClick()
        x.field("username").setText("demo")
        x.field("password").setText("wrong")
        x.button("ADD PLAYLIST").performClick()
        // The panel checks the login in the background. A failure leaves storage with only the M3U
        // entry.
        assertEquals("Checking login...", toast())
        waitFor { toast() != "Checking login..." }
        assertEquals("Login failed. Check server, username and password", toast())
        assertEquals(1, PanelStore.loadPanels(app).size)
        x.field("password").setText("demo")
        x.button("ADD PLAYLIST").performClick()
        waitFor { PanelStore.loadPanels(app).size == 2 }
        // With the name field empty the entry is named Xtream, and it becomes the active playlist.
        assertEquals(Playlist("Xtream", "xtream", "", base, "demo", "demo", false), PanelStore.getActivePanel(app))
        assertEquals(HomeActivity::class.java.name, started(x).component!!.className)

        // Edit mode fills the form and saves in place; a locked playlist refuses editing.
        val edit = Robolectric.buildActivity(AddPlaylistActivity::class.java, Intent(app, AddPlaylistActivity::class.java).putExtra("edit", 1)).setup().get()
        assertTrue("EDIT PLAYLIST" in edit.texts())
        assertFalse("Or scan to add\nfrom your phone" in edit.texts())
        // In the Xtream form the server field's hint has no path, unlike the M3U link field's
        // hint.
        assertEquals(base, edit.field("http://server_domain:8080").text.toString())
        assertEquals("demo", edit.field("username").text.toString())
        edit.field("name").setText("Renamed")
        edit.button("SAVE").performClick()
        // Saving in edit mode also completes in the background, so the test waits for the toast.
        waitFor { toast() == "Saved" }
        // The entry is replaced at index 1 rather than appended, so the count stays at 2.
        assertEquals("Renamed", PanelStore.loadPanels(app)[1].name)
        assertEquals(2, PanelStore.loadPanels(app).size)
        assertTrue(edit.isFinishing)

        // The last argument true locks the entry; opening it for editing shows a toast and
        // finishes the screen at once.
        PanelStore.replacePanel(app, 0, Playlist("Locked", "m3u", "$base/playlist.m3u", "", "", "", true))
        val locked = Robolectric.buildActivity(AddPlaylistActivity::class.java, Intent(app, AddPlaylistActivity::class.java).putExtra("edit", 0)).setup().get()
        assertEquals("This playlist is locked by the administrator", toast())
        assertTrue(locked.isFinishing)
    }
}
