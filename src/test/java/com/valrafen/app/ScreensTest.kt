/*
 * Runs HomeActivity and ContentActivity against a PanelServer that is started once for the class,
 * and reads results the way a user sees them: list adapters, visible texts, toasts, dialogs and
 * the intents each screen starts. content() registers the server's demo account as the active
 * playlist and waits for the category list to load. The helper extensions then index that screen's
 * two ListViews. Queue checks go through PlayerState, which the content screen fills before it
 * starts PlayerActivity. Counts such as six live channels come from the server's data.
 */
package com.valrafen.app

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.view.View
import android.widget.EditText
import android.widget.ListView
import androidx.media3.ui.PlayerView
import app.core.AppUtils
import app.core.ListItem
import app.core.MediaItem
import app.core.PlayerState
import app.core.PrefsStore
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import stubs.PanelServer

/** Home and the content screen against the stand-in panel; activation gets no answer. */
@RunWith(RobolectricTestRunner::class)
class ScreensTest : ScreenTest() {
    companion object {
        lateinit var server: PanelServer
        /**
         * The port passed is 0, so tests never fix an address and read it back through base
         * instead.
         */
        @BeforeClass @JvmStatic fun up() { server = PanelServer.start(0) }
        @AfterClass @JvmStatic fun down() = server.stop()
    }

    private val base get() = server.baseUrl()

    /** The content screen of [type] for the stand-in's demo account, once its lists are shown. */
    private fun content(type: String): Activity {
        // Adding the panel makes it the active one, so the screen loads this account.
        PanelStore.addPanel(app, Playlist("Stand-in", "xtream", "", base, "demo", "demo", false))
        val a = Robolectric.buildActivity(ContentActivity::class.java, Intent(app, ContentActivity::class.java).putExtra("type", type)).setup().get()
        // The lists load off the main thread, so the screen is ready only once the category
        // ListView has an adapter; waitFor idles the looper in the meantime.
        waitFor { a.lists()[0].adapter != null }
        return a
    }

    private fun Activity.lists() = viewsOf(window.decorView).filterIsInstance<ListView>() // categories, items
    /**
     * Each category row becomes a label-and-count pair, for example "All" to 6, so whole row lists
     * compare in one assertion.
     */
    private fun Activity.rows() = lists()[0].adapter.let { ad -> (0 until ad.count).map { (ad.getItem(it) as ContentActivity.Row).let { r -> r.label to r.count } } }
    private fun Activity.items() = lists()[1].adapter.let { ad -> (0 until ad.count).map { (ad.getItem(it) as ListItem).name } }
    private fun Activity.pickRow(i: Int) = lists()[0].performItemClick(null, i, i.toLong())
    private fun Activity.pickItem(i: Int) = lists()[1].performItemClick(null, i, i.toLong())
    private fun Activity.holdItem(i: Int) = lists()[1].onItemLongClickListener.onItemLongClick(lists()[1], null, i, i.toLong())
    /**
     * Reads the queue that ContentActivity left in PlayerState as title-and-URL pairs, casting
     * each entry to MediaItem.
     */
    private fun queue() = PlayerState.getPlaylistItems().map { (it as MediaItem).let { m -> m.title to m.url } }

    @Test
    fun homeOpensSectionsShowsXtreamAccountAndReloadsWhileActivationGetsNoAnswer() {
        // Without an active playlist home gives way to the picker.
        val none = Robolectric.buildActivity(HomeActivity::class.java).setup().get()
        assertTrue(none.isFinishing)
        assertEquals(PlaylistsActivity::class.java.name, started(none).component!!.className)

        // Activation ending in two days: once the startup check gets no answer from the activation server, home warns.
        val ends = System.currentTimeMillis() + 2 * 86_400_000L
        // panel_expiry holds epoch milliseconds as a string; two days ahead falls inside the
        // warning window.
        PrefsStore.putString2(app, "panel_expiry", ends.toString())
        PanelStore.addPanel(app, Playlist("Stand-in", "xtream", "", base, "demo", "demo", false))
        val home = Robolectric.buildActivity(HomeActivity::class.java).setup().get()
        // The warning comes only after the startup activation check fails on a background thread,
        // so the test polls for the dialog title.
        waitFor { ShadowAlertDialog.getLatestAlertDialog()?.let { shadowOf(it).title == "Activation ending soon" } == true }
        assertTrue("Activation valid until: ${AppUtils.formatDate(ends)}" in home.texts())
        dialog().dismiss()
        // A tile takes clicks on the container of its label, so the label's parent is clicked.
        fun tile(label: String) = home.text(label).parent as View
        tile("Live").performClick()
        started(home).let { assertEquals(ContentActivity::class.java.name, it.component!!.className); assertEquals("live", it.getStringExtra("type")) }

        tile("Account").performClick()
        waitFor { ShadowAlertDialog.getLatestAlertDialog()?.let { shadowOf(it).title == "Account" } == true }
        // The account dialog's expiry is compared after formatDate, thirty days from the test's
        // clock. The connection counts come from the server's account answer.
        val expires = AppUtils.formatDate(System.currentTimeMillis() + 30 * 86_400_000L)
        assertTrue(shadowOf(dialog()).message.toString().contains(
            "Server: $base\nUsername: demo\nStatus: Active\nPlaylist expires: $expires\nMax connections: 2\nActive connections: 0\nMAC: "))

        // Reload (and the startup and periodic checks) end in the activation's "no answer" path; home stays.
        tile("Reload").performClick()
        // Reload shows "Reloading..." at once and replaces it with "Reloaded" once the background
        // work ends.
        assertEquals("Reloading...", toast())
        waitFor { toast() != "Reloading..." }
        assertEquals("Reloaded", toast())
        assertFalse(home.isFinishing)

        // Expired activation: sections stay closed.
        PrefsStore.putString2(app, "panel_expiry", "1000")
        tile("Movies").performClick()
        assertEquals("Activation expired", shadowOf(dialog()).title)
        // This is null because the Live tap's intent was already taken by started() above.
        assertNull(shadowOf(home).nextStartedActivity)
    }

    @Test
    fun liveRowsCountSearchFiltersPinGuardsAdultAndFavouritesPersist() {
        val a = content("live")
        // The three fixed rows come first, then the server's categories in order with Adult 18+
        // last; All counts every channel, six here.
        assertEquals(listOf("Recently Viewed" to 0, "All" to 6, "Favorite" to 0, "News" to 2, "Sports" to 1, "Kids" to 2, "Adult 18+" to 1), a.rows())
        viewsOf(a.window.decorView).filterIsInstance<EditText>().first().apply {
            // Search ignores case: "CITY" keeps only City 24, and clearing the text restores the
            // full list.
            setText("CITY")
            assertEquals(listOf("City 24"), a.items())
            setText("")
        }

        // With a PIN set, the adult category asks for it; other categories open at once.
        PrefsStore.putString2(app, "pin", "1234")
        fun enterPin(pin: String) {
            assertEquals("Enter PIN", shadowOf(dialog()).title)
            viewsOf(dialog().window!!.decorView).filterIsInstance<EditText>().first().setText(pin)
            dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
            idle()
        }
        // Row 6 is Adult 18+. A wrong PIN shows a toast and leaves the item list on All, which
        // still has six entries.
        a.pickRow(6)
        enterPin("0000")
        assertEquals("Wrong PIN", toast())
        assertEquals(6, a.items().size)
        a.pickRow(6)
        enterPin("1234")
        assertEquals(listOf("Late Night XXX"), a.items())
        // Row 3 is News, and its two channels become the item list that holdItem indexes below.
        a.pickRow(3)
        assertEquals(listOf("Valra News", "City 24"), a.items())

        // Long press adds a favourite, the button removes it again; the set outlives the screen.
        a.holdItem(1)
        assertEquals("Added to Favorites", toast())
        // The Favorite row's count updates at once, from 0 to 1.
        assertEquals("Favorite" to 1, a.rows()[2])
        a.button("Remove Favorite").performClick()
        assertEquals("Removed from Favorites", toast())
        assertEquals("Favorite" to 0, a.rows()[2])
        // This hold stores Valra News, index 0 of News, which is the favourite the rebuilt screen
        // below still shows.
        a.holdItem(0)
        // Hidden categories are left out; Recently Viewed counts only keys of this playlist.
        PrefsStore.putStringSet2(app, "hide_live", setOf("Adult 18+"))
        // Of these two keys only live:103 belongs to this playlist; it is Arena Sport, giving
        // Recently Viewed a count of 1 and a single item in row 0.
        PrefsStore.addRecent(app, "live", "live:999")
        PrefsStore.addRecent(app, "live", "live:103")
        val again = content("live")
        assertEquals(listOf("Recently Viewed" to 1, "All" to 5, "Favorite" to 1), again.rows().take(3))
        assertFalse(again.rows().any { it.first == "Adult 18+" })
        again.pickRow(2)
        assertEquals(listOf("Valra News"), again.items())
        again.pickRow(0)
        assertEquals(listOf("Arena Sport"), again.items())
    }

    @Test
    fun livePreviewPlaysWithGuideAndFullscreenQueuesTheFilteredList() {
        // Auto play starts the last viewed channel.
        PrefsStore.putBoolean2(app, "auto", true)
        PrefsStore.addRecent(app, "live", "live:103")
        val a = content("live")
        val preview = viewsOf(a.window.decorView).filterIsInstance<PlayerView>().first()
        // Live URLs are built as server/live/username/password/id, with the ts extension while no
        // format is set.
        assertEquals("$base/live/demo/demo/103.ts", preview.player!!.currentMediaItem!!.localConfiguration!!.uri.toString())
        a.pickRow(3) // News
        a.pickItem(1)
        // Playback and the guide both arrive asynchronously. Guide lines are told apart by " ~ ",
        // and four are expected for this channel.
        waitFor { preview.player?.isPlaying == true && a.texts().count { " ~ " in it } == 4 }
        assertTrue(a.texts().filter { " ~ " in it }.all { line -> listOf("City Live", "Traffic and Weather", "Evening Desk").any { line.endsWith("   $it") } })
        // Playing a channel puts it at the front of the recents, so live:102 (City 24) comes ahead
        // of the earlier live:103.
        assertEquals(listOf("live:102", "live:103"), PrefsStore.getRecent(app, "live"))

        a.button("Fullscreen").performClick()
        assertEquals(PlayerActivity::class.java.name, started(a).component!!.className)
        // Fullscreen queues the items of the current row, News, and sets the index to the playing
        // channel, City 24 at position 1.
        assertEquals(listOf("Valra News" to "$base/live/demo/demo/101.ts", "City 24" to "$base/live/demo/demo/102.ts"), queue())
        assertEquals(1, PlayerState.getCurrentIndex())
        // The running preview is handed to the player screen rather than stopped.
        val handed = PlayerState.getPlayer()!!
        assertTrue(handed.isPlaying && preview.player == null)
        // The test now owns the handed player, so it releases it and clears PlayerState before the
        // next Fullscreen press.
        handed.release()
        PlayerState.setPlayer(null)

        // A previewed channel that the new category leaves out is still the one that plays.
        a.pickRow(4) // Sports
        a.button("Fullscreen").performClick()
        assertEquals(listOf("City 24" to "$base/live/demo/demo/102.ts"), queue())
        assertEquals(0, PlayerState.getCurrentIndex())
    }

    @Test
    fun movieOpensDetailsAndSeriesEpisodeOpensThePlayer() {
        val m = content("movies")
        // Selecting a movie shows its details in the same screen; Play then starts DetailsActivity
        // with the title, URL and stream id.
        m.pickItem(0)
        assertTrue(m.texts().containsAll(listOf("Iron Harbor", "Rating: 7.4")))
        m.button("Play").performClick()
        started(m).let {
            assertEquals(DetailsActivity::class.java.name, it.component!!.className)
            // Movie URLs follow server/movie/username/password/id.mp4.
            assertEquals(listOf("Iron Harbor", "$base/movie/demo/demo/201.mp4", "201"), listOf("title", "url", "id").map { k -> it.getStringExtra(k) })
        }
        // With the external-player setting the stream goes to another app.
        PrefsStore.putBoolean2(app, "ext", true)
        m.button("Play").performClick()
        // The external path starts an intent that carries, under EXTRA_INTENT, a second intent
        // whose data is the stream URL.
        assertEquals("$base/movie/demo/demo/201.mp4", started(m).getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!.dataString)
        PrefsStore.putBoolean2(app, "ext", false)
        // Section tabs replace the screen.
        m.text("Series").performClick()
        assertEquals("series", started(m).getStringExtra("type"))
        // A tab switch starts the same screen with the new type and finishes the current one.
        assertTrue(m.isFinishing)

        val s = content("series")
        s.pickItem(0)
        s.button("Episodes").performClick()
        // Episodes load in the background. The dialog title is the series name, and each item
        // reads season, episode and title.
        assertEquals("Loading episodes...", toast())
        waitFor { ShadowAlertDialog.getLatestAlertDialog()?.let { shadowOf(it).title == "Night Shift" } == true }
        assertEquals(listOf("S1 E1  Pilot", "S1 E2  Double Shift", "S2 E1  Return"), shadowOf(dialog()).items.map { it.toString() })
        shadowOf(dialog()).clickOnItem(2)
        assertEquals(PlayerActivity::class.java.name, started(s).component!!.className)
        // Picking the third episode queues all three episodes, each titled with the series name,
        // and starts at index 2.
        assertEquals("Night Shift - S2 E1  Return" to "$base/series/demo/demo/3021.mp4", queue()[2])
        assertEquals(2, PlayerState.getCurrentIndex())
        // The recent entry is the series key, series:301, not the episode id.
        assertEquals(listOf("series:301"), PrefsStore.getRecent(app, "series"))
    }
}
