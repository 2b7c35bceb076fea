/*
 * Drives SettingsActivity through its tiles and dialogs and checks what each choice writes to
 * PrefsStore: a remotely hidden tile, the live stream format, the parental PIN flow and the
 * display language. Every test builds a fresh activity. The language test changes the JVM default
 * locale and restores it afterwards, because that setting outlives a single test.
 */
package com.valrafen.app

import android.app.Activity
import android.content.DialogInterface
import android.view.View
import android.widget.EditText
import app.core.DeviceIdentity
import app.core.PrefsStore
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.util.Locale

@RunWith(RobolectricTestRunner::class)
class SettingsTest : ScreenTest() {

    /**
     * A tile takes clicks on the container that holds its label, so the label's parent is clicked.
     */
    private fun Activity.tile(label: String) = text(label).parent as View

    /**
     * The empty default means no PIN is set, which is also what removal leaves behind.
     */
    private fun pin() = PrefsStore.getString2(app, "pin", "")

    /** Types [value] into the open dialog's field and presses its positive button. */
    private fun enter(value: String) {
        // single() fails the test when the dialog holds no field or more than one.
        viewsOf(dialog().window!!.decorView).filterIsInstance<EditText>().single().setText(value)
        press(DialogInterface.BUTTON_POSITIVE)
    }

    @Test
    fun choiceTileWritesItsSettingAndRemoteConfigHidesTiles() {
        // remote_hidden lists tiles by their label, and a listed tile is left off the screen.
        PrefsStore.putStringSet2(app, "remote_hidden", setOf("Buffer"))
        val s = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()
        assertFalse("Buffer" in s.texts())
        assertTrue("Mac Address: " + DeviceIdentity.getMacAddress(app) in s.texts())
        s.tile("Live Stream Format").performClick()
        val d = dialog()
        assertEquals(listOf("TS", "M3U8"), shadowOf(d).items.map { it.toString() })
        // The second choice, M3U8, is stored in lowercase under fmt, whose default is ts, and the
        // pick closes the dialog.
        shadowOf(d).clickOnItem(1)
        assertEquals("m3u8", PrefsStore.getString2(app, "fmt", "ts"))
        assertFalse(d.isShowing)
    }

    @Test
    fun parentalPinIsSetOnlyWithFourDigitsAndAskedBeforeRemoval() {
        val s = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()
        s.tile("Parental Control").performClick()
        // Two digits are refused with a toast and nothing is stored; only a four-digit PIN is
        // saved.
        enter("12")
        assertEquals("PIN must be 4 digits", toast())
        assertEquals("", pin())
        s.tile("Parental Control").performClick()
        enter("1234")
        assertEquals("PIN saved", toast())
        assertEquals("1234", pin())

        // A set PIN is asked for first: a wrong one stops there, the right one offers Change / Remove.
        s.tile("Parental Control").performClick()
        enter("0000")
        assertEquals("Wrong PIN", toast())
        s.tile("Parental Control").performClick()
        enter("1234")
        assertEquals(listOf("Change PIN", "Remove PIN"), shadowOf(dialog()).items.map { it.toString() })
        // Item 1 is Remove PIN, which clears the stored value to the empty string.
        shadowOf(dialog()).clickOnItem(1)
        assertEquals("PIN removed", toast())
        assertEquals("", pin())
    }

    @Test
    fun chosenLanguageTranslatesTheScreenAndAutoFollowsTheDevice() {
        val device = Locale.getDefault()
        try {
            val ctl = Robolectric.buildActivity(SettingsActivity::class.java).setup()
            ctl.get().tile("Language").performClick()
            val langs = shadowOf(dialog()).items.map { it.toString() }
            assertEquals("Auto", langs[0])
            // The item is looked up by its name, so the check does not rest on its position in the
            // list.
            shadowOf(dialog()).clickOnItem(langs.indexOf("Italiano"))
            // Picking a language redraws the screen through the main looper, so idle runs that
            // before the texts are read.
            idle()
            assertTrue(ctl.get().texts().containsAll(listOf("Impostazioni", "Lingua", "Controllo parentale")))

            // Auto: the device language decides (French here); the Auto item itself is shown translated.
            Locale.setDefault(Locale.FRENCH)
            // The screen is in Italian now, so the tile is found by its Italian label.
            ctl.get().tile("Lingua").performClick()
            assertEquals("Automatico", shadowOf(dialog()).items[0].toString())
            shadowOf(dialog()).clickOnItem(0)
            idle()
            // Auto stores an empty string. The default "x" makes a missing key fail this check
            // instead of passing it.
            assertEquals("", PrefsStore.getString2(app, "lang", "x"))
            assertTrue(ctl.get().texts().containsAll(listOf("Paramètres", "Langue")))
        } finally {
            // Restoring the locale in finally keeps French from reaching later tests even when an
            // assertion fails.
            Locale.setDefault(device)
        }
    }
}
