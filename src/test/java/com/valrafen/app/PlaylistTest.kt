/*
 * Checks how Playlist reads a pasted link and how it survives a trip through JSON. A get.php link
 * carrying both a username and a password becomes an Xtream entry with decoded fields, and any
 * other link stays an M3U link. toJson followed by fromJson gives back an object equal to the
 * first.
 */
package com.valrafen.app

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PlaylistTest {

    @Test
    fun xtreamLinkBecomesXtreamPlaylistAndPlainLinkStaysM3u() {
        // The query values are percent-decoded, so %20 becomes a space and %26 becomes an
        // ampersand, and the server keeps only the scheme, host and port.
        val x = Playlist.Companion.fromUrl("TV", "http://host:8080/get.php?username=a%20b&password=p%26w&type=m3u")
        assertTrue(x.isXtream)
        assertEquals("http://host:8080", x.server)
        assertEquals("a b", x.username)
        assertEquals("p&w", x.password)

        val m = Playlist.Companion.fromUrl("List", "http://host/list.m3u")
        assertFalse(m.isXtream)
        assertEquals("http://host/list.m3u", m.url)
        // a link that lacks the password stays a plain M3U link
        assertFalse(Playlist.Companion.fromUrl("L", "http://host/get.php?username=a").isXtream)
    }

    @Test
    fun jsonRoundTripKeepsEveryField() {
        val p = Playlist("Mine", "xtream", "", "http://s", "u", "p", true)
        assertEquals(p, Playlist.Companion.fromJson(p.toJson()))
    }
}
