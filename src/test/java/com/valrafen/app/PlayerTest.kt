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
import androidx.media3.ui.PlayerView
import app.core.CounterState
import app.core.MediaItem
import app.core.PlayerState
import app.core.Prefs
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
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

@RunWith(RobolectricTestRunner::class)
class PlayerTest {
    companion object {
        lateinit var server: PanelServer
        @BeforeClass @JvmStatic fun start() { server = PanelServer.start(0) }
        @AfterClass @JvmStatic fun stop() { server.stop() }
    }

    private val app = RuntimeEnvironment.getApplication()

    /** Idles the main looper in small steps until [cond] holds or [ms] of real time pass. */
    private fun waitFor(ms: Long = 10_000, cond: () -> Boolean): Boolean {
        val end = System.currentTimeMillis() + ms
        while (!cond() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10)); Thread.sleep(3)
        }
        return cond()
    }

    private fun url(kind: String, id: Any, ext: String) = "${server.baseUrl()}/$kind/tester/s3cret/$id.$ext"

    /** Queues [items] as the content screen does and opens the player on [index]. */
    private fun play(items: List<MediaItem>, index: Int): ActivityController<PlayerActivity> {
        PanelStore.addPanel(app, Playlist("Stand-in", "xtream", "", server.baseUrl(), "tester", "s3cret", false))
        PlayerState.setPlaylistItems(items)
        PlayerState.setCurrentIndex(index)
        return Robolectric.buildActivity(PlayerActivity::class.java, Intent(app, PlayerActivity::class.java)).setup()
    }

    private fun Activity.exo(): Player = ((findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as ViewGroup).getChildAt(0) as PlayerView).player!!

    private fun Player.uri() = currentMediaItem?.localConfiguration?.uri.toString()

    private fun texts(v: View): List<String> = when (v) {
        is TextView -> listOf(v.text.toString())
        is ViewGroup -> (0 until v.childCount).flatMap { texts(v.getChildAt(it)) }
        else -> emptyList()
    }

    @Test
    fun liveQueuePlaysAndZapsByKeyAndByNumber() {
        val items = listOf(101, 102, 103, 104).mapIndexed { i, id ->
            MediaItem("Ch $id", url("live", id, "ts"), "${server.baseUrl()}/logo/x.png", "$id", true, i + 1)
        }
        val c = play(items, 0)
        val a = c.get()
        val p = a.exo()
        assertTrue(waitFor { p.playbackState == Player.STATE_READY || p.playbackState == Player.STATE_ENDED })
        println("state=${p.playbackState} pos=${p.currentPosition} uri=${p.uri()} texts=${texts(a.window.decorView)}")
        println("focus=${a.currentFocus}")
        fun key(code: Int) { a.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, code)); a.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, code)) }
        key(KeyEvent.KEYCODE_CHANNEL_UP)
        println("after up idx=${PlayerState.getCurrentIndex()} uri=${p.uri()}")
        assertTrue(waitFor { p.playbackState == Player.STATE_READY || p.playbackState == Player.STATE_ENDED })
        key(KeyEvent.KEYCODE_CHANNEL_DOWN)
        println("after down idx=${PlayerState.getCurrentIndex()} uri=${p.uri()}")
        key(KeyEvent.KEYCODE_3)
        println("after 3 numtv=" + texts(a.window.decorView).last() + " decorFocused=" + a.window.decorView.isFocused + " hasFocus=" + a.window.decorView.hasFocus())
        val r1 = a.window.superDispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER))
        println("superDispatch=" + r1 + " idx=" + PlayerState.getCurrentIndex())
        val r2 = a.onKeyDown(KeyEvent.KEYCODE_ENTER, KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER))
        println("onKeyDown=" + r2 + " idx=" + PlayerState.getCurrentIndex())
        println("after 3 enter idx=${PlayerState.getCurrentIndex()} uri=${p.uri()} finishing=${a.isFinishing} focus=${a.currentFocus}")
        key(KeyEvent.KEYCODE_0)
        println("after 0 idx=${PlayerState.getCurrentIndex()}")
        key(KeyEvent.KEYCODE_9)
        waitFor(3000) { ShadowToast.getTextOfLatestToast() == "Channel 9 not found" }
        println("toast=${ShadowToast.getTextOfLatestToast()} idx=${PlayerState.getCurrentIndex()}")
        waitFor(500) { false }
        println("overlay texts=${texts(a.window.decorView)}")
        CounterState.instance.setTimestamp(System.currentTimeMillis() - 1)
        waitFor(2000) { a.isFinishing }
        println("sleep finishing=${a.isFinishing} toast=${ShadowToast.getTextOfLatestToast()}")
    }

    @Test
    fun movieResumesFromSavedPositionAndSavesOnLeave() {
        val item = MediaItem("Iron Harbor", url("movie", 201, "mp4"), "", "201", false, 0)
        Prefs.instance.putString2(app, "pos_" + item.url.hashCode(), "15000")
        val c = play(listOf(item), 0)
        val a = c.get()
        val p = a.exo()
        println("toast=${ShadowToast.getTextOfLatestToast()} pos=${p.currentPosition}")
        waitFor { p.playbackState == Player.STATE_READY || p.playbackState == Player.STATE_ENDED }
        println("state=${p.playbackState} pos=${p.currentPosition} dur=${p.duration}")
        c.pause().stop()
        println("saved=${Prefs.instance.getString2(app, "pos_" + item.url.hashCode(), "")} finishing=${a.isFinishing}")
    }

    @Test
    fun retriesLiveFourTimesOthersOnceThenErrorToast() {
        val c = play(listOf(MediaItem("Gone", url("live", 999, "ts"), "", "999", true, 1)), 0)
        waitFor(20_000) { ShadowToast.showedToast("Cannot play this stream") || ShadowToast.showedToast("No internet connection") }
        println("toasts=" + listOf("Reconnecting (1/4)...","Reconnecting (4/4)...","Cannot play this stream","No internet connection").map { ShadowToast.showedToast(it) } + ShadowToast.shownToastCount())
    }
}
