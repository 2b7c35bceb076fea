/*
 * Exercises stored rules through Prefs and Formats under Robolectric's application context: the
 * recent list of a section, favourite toggling, and how an exp_date field becomes a display
 * string.
 */
package com.valrafen.app

import org.robolectric.RuntimeEnvironment
import android.content.Context
import app.core.Formats
import app.core.Prefs
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class RulesTest {
    private val c: Context = RuntimeEnvironment.getApplication()

    @Test
    fun recentsAreNewestFirstWithoutRepeatsAndCappedAt50() {
        val prefs = Prefs.instance
        // Sixty adds leave k60 down to k11, which is fifty keys. Re-adding k30, already inside
        // that window, moves it to the front instead of adding a copy, so the size stays 50 and
        // the top reads k30, k60, k59.
        for (i in 1..60) prefs.addRecent(c, "live", "k$i")
        prefs.addRecent(c, "live", "k30")
        val recent = prefs.getRecentList(c, "live")
        assertEquals(50, recent.size)
        assertEquals(listOf("k30", "k60", "k59"), recent.take(3))
        assertEquals(1, recent.count { it == "k30" })
        prefs.clearRecent(c, "live")
        assertTrue(prefs.getRecentList(c, "live").isEmpty())
    }

    @Test
    fun favouriteTogglesOnAndOff() {
        assertTrue(Prefs.instance.toggleFavorite(c, "live:1"))
        assertTrue("live:1" in Prefs.instance.getStringSet2(c, "fav"))
        assertFalse(Prefs.instance.toggleFavorite(c, "live:1"))
        assertFalse("live:1" in Prefs.instance.getStringSet2(c, "fav"))
    }

    @Test
    fun expiryIsADateOrUnlimited() {
        // The expected side passes the same count with three more zeros to formatDate, so
        // formatExpiry treats exp_date as seconds.
        assertEquals(Formats.formatDate(1_700_000_000_000L), Formats.formatExpiry(JSONObject().put("exp_date", "1700000000")))
        // Zero, non-numeric text, JSON null and a missing key all fall back to "unlimited".
        for (v in listOf("0", "abc", JSONObject.NULL)) assertEquals("unlimited", Formats.formatExpiry(JSONObject().put("exp_date", v)))
        assertEquals("unlimited", Formats.formatExpiry(JSONObject()))
    }
}
