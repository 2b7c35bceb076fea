package com.valrafen.app

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowAlertDialog
import stubs.PanelServer
import java.io.File
import java.time.Duration

/**
 * The start command of the README (`mvn -B test -Dtest=StartApp`, left out of the plain `mvn test`):
 * starts the stand-in server, then the manifest's launcher activity, lets the splash go on, accepts
 * the disclaimer and writes what the app then shows to target/start-screen.png.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w960dp-h540dp-land-xhdpi")
class StartApp {

    @Test
    fun start() {
        val server = PanelServer.start(0)
        try {
            println("Stand-in server: ${server.baseUrl()} (Xtream panel), ${server.baseUrl()}/playlist.m3u (M3U)")
            val app = RuntimeEnvironment.getApplication()
            val launcher = app.packageManager.getLaunchIntentForPackage(app.packageName)
                ?: Intent(Intent.ACTION_MAIN).setClassName(app, SplashActivity::class.java.name)
            val splash = Robolectric.buildActivity(Class.forName(launcher.component!!.className).asSubclass(Activity::class.java), launcher).setup().get()
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(4500))
            ShadowAlertDialog.getLatestAlertDialog()?.getButton(DialogInterface.BUTTON_POSITIVE)?.performClick()
            shadowOf(Looper.getMainLooper()).idle()

            val next = shadowOf(splash).nextStartedActivity ?: error("the splash did not go on")
            val screen = Robolectric.buildActivity(Class.forName(next.component!!.className).asSubclass(Activity::class.java), next).setup().get()
            // Let the first reload (an unreachable activation server) end and the screen settle.
            val end = System.currentTimeMillis() + 1000
            while (System.currentTimeMillis() < end) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50)); Thread.sleep(10)
            }

            val root = screen.window.decorView
            val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
            root.draw(Canvas(bitmap))
            val out = File("target/start-screen.png").absoluteFile
            out.parentFile.mkdirs()
            out.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
            println("${next.component!!.shortClassName} drawn to $out")
        } finally {
            server.stop()
        }
    }
}
