/*
 * Drives the player and details activities through Robolectric against one local PanelServer.
 * Before each test, a panel pointing at that server is added, which also makes it active. A test
 * queues media in PlayerState or sends details extras, builds the activity, and then polls with
 * waitFor while the main looper advances. Assertions read the view tree's texts, the ExoPlayer's
 * state, toasts, alert dialogs and the stored preferences.
 */
package com.valrafen.app

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.ui.PlayerView
import app.core.CounterState
import app.core.ListItem
import app.core.MediaItem
import app.core.PlayerState
import app.core.PrefsStore
import app.core.Prefs
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast
import stubs.PanelServer
import java.time.Duration

/** The details and player screens against the stand-in panel. */
@RunWith(RobolectricTestRunner::class)
class PlayerTest {
    /**
     * A single server serves every test in the class, and its base URL feeds both the panel and
     * the stream URLs.
     */
    companion object {
        lateinit var server: PanelServer
        @BeforeClass @JvmStatic fun start() { server = PanelServer.start(0) }
        @AfterClass @JvmStatic fun stop() { server.stop() }
    }

    private val app = RuntimeEnvironment.getApplication()

    /**
     * addPanel saves the panel and sets it active, which the m3u8 test reads back through
     * getActivePanel.
     */
    @Before fun activePanel() = PanelStore.addPanel(app, Playlist("Stand-in", "xtream", "", server.baseUrl(), "tester", "s3cret", false))

    /**
     * Each round idles the main looper by step ms of virtual time and also sleeps 3 ms of real
     * time, so background loads can progress. The limit ms is wall-clock time, and the result is
     * one final check of cond, so a late success still counts.
     */
    private fun waitFor(ms: Long = 10_000, step: Long = 10, cond: () -> Boolean): Boolean {
        val end = System.currentTimeMillis() + ms
        while (!cond() && System.currentTimeMillis() < end) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(step)); Thread.sleep(3) }
        return cond()
    }

    /** A stream URL as ContentCache.streamUrl writes it for the active panel. */
    private fun url(kind: String, id: Int, ext: String) = "${server.baseUrl()}/$kind/tester/s3cret/$id.$ext"

    /** Queues [items] as the content screen does (PlayerState list and index), then opens the player. */
    private fun play(items: List<MediaItem>, index: Int = 0): ActivityController<PlayerActivity> {
        // setup() takes the activity through create, start and resume, so the queue and index must
        // already be in place.
        PlayerState.setPlaylistItems(items)
        PlayerState.setCurrentIndex(index)
        return Robolectric.buildActivity(PlayerActivity::class.java, Intent(app, PlayerActivity::class.java)).setup()
    }

    /**
     * This is the layout the activity set. exo() expects its first child to be the PlayerView.
     */
    private fun Activity.root() = findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as ViewGroup
    private fun PlayerActivity.exo(): Player = (root().getChildAt(0) as PlayerView).player!!
    /**
     * True only when the current item's URI matches and the position has moved past 0, so an item
     * that is queued but not started does not count.
     */
    private fun Player.playedFrom(url: String) = currentMediaItem?.localConfiguration?.uri.toString() == url && currentPosition > 0

    /**
     * Returns a view and all its descendants, parent first. Searches begin at the activity's decor
     * view, so dialog windows are left out. click throws if no text matches.
     */
    private fun views(v: View): List<View> = listOf(v) + if (v is ViewGroup) (0 until v.childCount).flatMap { views(v.getChildAt(it)) } else emptyList()
    private fun Activity.texts() = views(window.decorView).filterIsInstance<TextView>().map { it.text.toString() }
    private fun Activity.click(label: String) = views(window.decorView).first { it is TextView && it.text.toString() == label }.performClick()

    @Test
    fun liveQueuePlaysAndZapsByChannelKeysAndNumberEntry() {
        PlayerState.setPlayer(ExoPlayer.Builder(app).build()) // the content screen's preview player, handed over
        val urls = (101..104).associateWith { url("live", it, "ts") }
        // The last argument is the channel number that digit entry matches, here equal to the
        // stream id, 101 to 104.
        val c = play(urls.map { (id, u) -> MediaItem("Channel $id", u, "${server.baseUrl()}/logo/valra-news.png", "$id", true, id) })
        val a = c.get()
        val p = a.exo()
        // The handed-over player has been taken out of PlayerState by the player screen.
        assertNull(PlayerState.getPlayer())
        // Sends a full press: key down, then key up.
        fun key(code: Int) { a.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, code)); a.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, code)) }
        fun plays(id: Int) = waitFor { p.playedFrom(urls.getValue(id)) }

        assertTrue(plays(101))
        // overlay: number, title, track info and the panel's short guide
        assertTrue(waitFor { a.texts().any { it.startsWith("NOW ") } })
        assertTrue(a.texts().containsAll(listOf("101", "Channel 101", "Mono")))
        key(KeyEvent.KEYCODE_CHANNEL_UP); assertTrue(plays(102))
        key(KeyEvent.KEYCODE_CHANNEL_DOWN); assertTrue(plays(101))
        // digits are matched to the channel number, committed after the pause
        for (d in listOf(KeyEvent.KEYCODE_1, KeyEvent.KEYCODE_0, KeyEvent.KEYCODE_3)) key(d)
        // Channel 103 is the third queued item, at index 2.
        assertTrue(plays(103)); assertEquals(2, PlayerState.getCurrentIndex())
        // The channel before 103 was 101, reached by CHANNEL_DOWN.
        key(KeyEvent.KEYCODE_0); assertTrue(plays(101)) // a leading 0 is the previous channel
        key(KeyEvent.KEYCODE_9)
        assertTrue(waitFor { ShadowToast.getTextOfLatestToast() == "Channel 9 not found" })
        // The failed entry leaves the index on channel 101's position.
        assertEquals(0, PlayerState.getCurrentIndex())

        a.click("⛶ Fit") // aspect cycles and is kept in the settings
        assertEquals(1, Prefs.instance.getInt2(app, "aspect", 0))
        assertTrue("⛶ Fill" in a.texts())
        a.click("\uD83D\uDD0A Audio / Subs")
        // The track dialog lists audio tracks, then subtitles, and the ✓ marks the selected audio
        // track.
        assertEquals(listOf("Audio: Track 1  ✓", "Subtitles: Off"), ShadowAlertDialog.getLatestAlertDialog().listView.adapter.let { ad -> (0 until ad.count).map { ad.getItem(it) } })

        // A timestamp 1 ms in the past means the timer has already expired.
        CounterState.instance.setTimestamp(System.currentTimeMillis() - 1) // the sleep timer runs out
        assertTrue(waitFor { a.isFinishing })
        assertEquals("Sleep timer ended", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun detailsShowPanelInfoAndResumeIntoThePlayerThatSavesOnLeave() {
        val url = url("movie", 201, "mp4")
        val poster = "${server.baseUrl()}/poster/iron-harbor.png"
        // The position is stored under "pos_" plus the URL's hashCode, as milliseconds in text.
        // 61000 ms is the 01:01 that the resume toast shows.
        Prefs.instance.putString2(app, "pos_" + url.hashCode(), "61000")
        // the extras the content screen sends for a movie
        val d = Robolectric.buildActivity(DetailsActivity::class.java, Intent(app, DetailsActivity::class.java)
            .putExtra("title", "Iron Harbor").putExtra("icon", poster).putExtra("url", url).putExtra("id", "201").putExtra("rating", "Rating: 7.4")).setup().get()
        // The description comes from the panel after the screen opens, so the test waits for it.
        assertTrue(waitFor { "A dock worker uncovers a smuggling ring and has one night to stop it." in d.texts() })
        assertTrue(d.texts().containsAll(listOf("Iron Harbor", "★ 7.4  •  2019  •  Action, Thriller  •  01:48:00", "▶ Resume", "Back")))
        assertTrue(waitFor { views(d.window.decorView).filterIsInstance<ImageView>().any { it.drawable != null } })

        d.click("▶ Resume")
        val started = shadowOf(d).nextStartedActivity
        assertEquals(PlayerActivity::class.java.name, started.component!!.className)
        // Resume queues a single non-live item with channel number 0.
        assertEquals(listOf(MediaItem("Iron Harbor", url, poster, "201", false, 0)), PlayerState.getPlaylistItems())
        val c = Robolectric.buildActivity(PlayerActivity::class.java, started).setup()
        assertEquals("Resuming from 01:01", ShadowToast.getTextOfLatestToast())
        assertTrue(waitFor { c.get().exo().playbackState == Player.STATE_ENDED })
        c.pause().stop() // leaving saves the position: played to the end, so next time it starts over
        assertEquals("0", Prefs.instance.getString2(app, "pos_" + url.hashCode(), ""))
        d.click("Back")
        assertTrue(d.isFinishing)
    }

    @Test
    fun liveChannelPlaysInTheM3u8StreamFormat() {
        PrefsStore.putString2(app, "fmt", "m3u8") // as the Live Stream Format setting stores it
        val panel = PanelStore.getActivePanel(app)!!
        val u = ContentCache.streamUrl(app, panel, ListItem("live:101", "101", "Valra News", "1", "", "", "live", 1, "", ""))
        val p = play(listOf(MediaItem("Valra News", u, "", "101", true, 1))).get().exo()
        // The item carries no extension, so .m3u8 comes from the "fmt" setting.
        assertTrue(u.endsWith("/live/tester/s3cret/101.m3u8"))
        assertTrue(waitFor { p.playbackState == Player.STATE_READY && p.isPlaying && p.playedFrom(u) })
    }

    @Test
    fun failingStreamRetriesFourTimesWhenLiveOnceOtherwiseThenShowsTheErrorToast() {
        // A live item gets four reconnect tries and a movie gets one. The expected toast count is
        // the tries plus the final error: 5 for live, 2 for the movie.
        for ((item, max) in listOf(MediaItem("Gone", url("live", 999, "ts"), "", "999", true, 1) to 4,
                                   MediaItem("Gone", url("movie", 999, "mp4"), "", "999", false, 0) to 1)) {
            // Toasts are cleared each round, so the counts from the live round do not carry into
            // the movie round.
            ShadowToast.reset()
            val c = play(listOf(item))
            // each try fails after the player's own load retries (~3 s of looper time) and waits 2 s: large steps
            assertTrue(waitFor(20_000, step = 100) { ShadowToast.showedToast("Cannot play this stream") })
            for (i in 1..max) assertTrue(ShadowToast.showedToast("Reconnecting ($i/$max)..."))
            assertEquals(max + 1, ShadowToast.shownToastCount())
            // The activity is stopped before the next round builds a new player.
            c.pause().stop()
        }
    }
}
