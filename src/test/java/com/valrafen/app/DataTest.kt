package com.valrafen.app

import app.core.AppUtils
import app.core.Category
import app.core.EpgItem
import app.core.EpgLoader
import app.core.Episode
import app.core.ListItem
import app.core.PlaylistParser
import app.core.PrefsStore
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import stubs.PanelServer

/** The data layer (the content lists, home's update check) against the stand-in server. */
@RunWith(RobolectricTestRunner::class)
class DataTest {
    companion object {
        lateinit var server: PanelServer
        @BeforeClass @JvmStatic fun up() { server = PanelServer.start(0) }
        @AfterClass @JvmStatic fun down() = server.stop()
    }

    private val app = RuntimeEnvironment.getApplication()
    private val base get() = server.baseUrl()
    private fun live(id: Int) = "$base/live/demo/demo/$id.ts"
    private fun now() = System.currentTimeMillis()

    @Test
    fun m3uIsSplitIntoKindsWithGroupsAndGuideIds() {
        val items = PlaylistParser.parse("$base/playlist.m3u")
        val byType = items.groupBy { it.type }
        assertEquals(listOf(6, 3, 5), listOf("live", "movies", "series").map { byType[it]!!.size })
        assertEquals(ListItem("live:${live(101)}", live(101), "Valra News", "News", "$base/logo/valra-news.png", live(101), "live", 1, "", ""), items[0])
        assertEquals(listOf("News", "Sports", "Kids", "Adult 18+"), byType["live"]!!.map { it.category }.distinct())
        assertEquals("$base/movie/demo/demo/202.mkv", byType["movies"]!![1].url)
        assertEquals("The Wrong Wedding, Again", byType["movies"]!![2].name) // the comma in tvg-name is not the title's
        assertEquals(listOf("Night Shift S01E01 Pilot", "Drama Series", 10), byType["series"]!![0].let { listOf(it.name, it.category, it.num) })

        // Guide ids are kept for live items only (by stream URL), and the header's url-tvg becomes the guide source,
        // whose channel ids match whatever their case.
        assertEquals("valra.news", EpgLoader.sidToName[live(101)])
        assertNull(EpgLoader.sidToName[live(105)])
        assertFalse(EpgLoader.sidToName.containsKey(byType["movies"]!![0].url))
        assertEquals(listOf("$base/epg.xml"), EpgLoader.epgSources)
        val guide = EpgLoader.getProgrammesByStream(live(102))
        assertTrue(guide.isNotEmpty() && guide[0].start <= now() && guide[0].end > now())
        assertTrue(guide.all { it.title in listOf("City Live", "Traffic and Weather", "Evening Desk") })
    }

    @Test
    @Suppress("UNCHECKED_CAST") // the client returns raw lists
    fun xtreamCategoriesStreamsShortEpgEpisodesAndUserInfo() {
        val api = IptvApiClient(Playlist("X", "xtream", "", base, "demo", "demo", false))
        assertEquals(listOf(Category("1", "News"), Category("2", "Sports"), Category("3", "Kids"), Category("4", "Adult 18+")), api.loadCategories("live"))
        assertEquals(listOf("Drama Series", "Documentary Series"), (api.loadCategories("series") as List<Category>).map { it.name })

        val live = api.loadStreams("live") as List<ListItem>
        assertEquals(ListItem("live:101", "101", "Valra News", "1", "$base/logo/valra-news.png", "", "live", 1, "", ""), live[0])
        assertEquals(6, live.size)
        assertEquals("City24.it", EpgLoader.sidToName["102"])
        assertNull(EpgLoader.sidToName["105"])
        val movies = api.loadStreams("movies") as List<ListItem>
        assertEquals(listOf("Rating: 7.4", "mp4"), listOf(movies[0].info, movies[0].ext))
        assertEquals("", movies[2].info) // a rating of "0" shows nothing
        assertEquals("series:301", (api.loadStreams("series") as List<ListItem>)[0].key)

        val epg = api.loadShortEpg("101") as List<EpgItem>
        assertEquals(5, epg.size)
        assertTrue(epg[0].start <= now() && now() < epg[0].end && epg.all { it.end - it.start == 30 * 60_000L })
        assertTrue(epg.all { it.title in listOf("Morning Headlines", "World Report", "Business Today", "Weather Watch") })
        assertTrue(api.loadShortEpg("105").isEmpty())

        val eps = api.loadEpisodes("301") as List<Episode>
        assertEquals(listOf("S1 E1  Pilot", "S1 E2  Double Shift", "S2 E1  Return"), eps.map { it.title })
        assertEquals(listOf("3011", "3012", "3021"), eps.map { it.id })
        assertEquals(listOf("mp4", "mkv"), (api.loadEpisodes("302") as List<Episode>).map { it.extension }) // no extension → mp4

        assertEquals(listOf("Active", "2"), api.fetchUserInfo()!!.let { listOf(it.getString("status"), it.getString("max_connections")) })
        // A refused login reads as empty lists.
        assertTrue(IptvApiClient(Playlist("X", "xtream", "", base, "demo", "wrong", false)).loadStreams("live").isEmpty())
    }

    @Test
    fun panelStoreAddReplaceRemoveAndActive() {
        val a = Playlist.Companion.fromUrl("A", "$base/a.m3u")
        val b = Playlist("B", "xtream", "", base, "demo", "demo", false)
        PanelStore.addPanel(app, a)
        PanelStore.addPanel(app, b)
        assertEquals(listOf(a, b), PanelStore.loadPanels(app))
        assertEquals(b, PanelStore.getActivePanel(app))
        // The same cache key again replaces the old entry, moves it last and makes it active.
        val a2 = Playlist.Companion.fromUrl("A again", "$base/a.m3u")
        PanelStore.addPanel(app, a2)
        assertEquals(listOf(b, a2), PanelStore.loadPanels(app))
        assertEquals(a2, PanelStore.getActivePanel(app))

        // Replacing an inactive one leaves the active one; replacing the active one moves "active" to the new one.
        val c = Playlist.Companion.fromUrl("C", "$base/c.m3u")
        val d = Playlist.Companion.fromUrl("D", "$base/d.m3u")
        PanelStore.replacePanel(app, 0, c)
        assertEquals(a2, PanelStore.getActivePanel(app))
        PanelStore.replacePanel(app, 1, d)
        assertEquals(listOf(c, d), PanelStore.loadPanels(app))
        assertEquals(d, PanelStore.getActivePanel(app))

        // Out of range changes nothing; removing the active one leaves none active.
        PanelStore.removePanel(app, 2)
        assertEquals(2, PanelStore.loadPanels(app).size)
        PanelStore.removePanel(app, 1)
        assertEquals(listOf(c), PanelStore.loadPanels(app))
        assertNull(PanelStore.getActivePanel(app))
    }

    @Test
    fun contentCacheServesStoredListsUntilTheRefreshSettingMakesThemStale() {
        val p = Playlist.Companion.fromUrl("M", "$base/playlist.m3u")
        PanelStore.addPanel(app, p) // lists of playlists no longer saved are pruned
        ContentCache.reset()
        val db = ListDatabase.Companion.obtain(app)
        var saved = 0L
        fun load(): List<String> = ContentCache.load(p, "live").second.map { it.name }
        fun awaitSave() {
            val before = saved
            val end = now() + 10_000
            while (db.getTimestamp(p.cacheKey, "series") <= before && now() < end) Thread.sleep(5)
            saved = db.getTimestamp(p.cacheKey, "series")
            assertTrue(saved > before)
        }
        // Marks the stored rows so a load from SQLite tells itself apart from a fresh download.
        fun markStored() = db.writableDatabase.execSQL("UPDATE items SET name = ? || name WHERE kind = ?", arrayOf<Any>("Stored ", "live"))
        fun reload(): List<String> { ContentCache.clearCaches(); return load() }

        val first = ContentCache.load(p, "live")
        assertEquals(listOf("News", "Sports", "Kids", "Adult 18+").map { Category(it, it) }, first.first)
        assertEquals("Valra News", first.second[0].name)
        awaitSave()
        markStored()

        // Stored today: served from SQLite, with the guide ids and guide source brought back.
        EpgLoader.sidToName.clear()
        EpgLoader.setSources(emptyList())
        assertEquals("Stored Valra News", reload()[0])
        assertEquals("valra.news", EpgLoader.sidToName[live(101)])
        assertEquals(listOf("$base/epg.xml"), EpgLoader.epgSources)

        // Setting 0: fresh only until the next reset (Reload).
        PrefsStore.putInt2(app, "refresh", 0)
        assertEquals("Stored Valra News", reload()[0])
        ContentCache.reset()
        assertEquals("Valra News", load()[0])
        awaitSave()
        markStored()

        // 13 hours old: kept under the default 24 h setting, downloaded again under 12 h.
        ContentCache::class.java.getDeclaredField("lastResetTime").apply { isAccessible = true }.setLong(null, 0L)
        saved = now() - 13 * 3_600_000L
        db.writableDatabase.execSQL("UPDATE meta SET ts = ?", arrayOf<Any>(saved))
        PrefsStore.putInt2(app, "refresh", 2)
        assertEquals("Stored Valra News", reload()[0])
        PrefsStore.putInt2(app, "refresh", 1)
        assertEquals("Valra News", reload()[0])
        awaitSave() // lets the saves end before the next test
    }

    @Test
    fun versionsCompareByNumberAndOnlyANumericLatestIsNewer() {
        val newer = AppUtils::isNewerVersion
        assertTrue(newer("2.10", "2.9"))
        assertTrue(newer("1.0.1", "1.0"))
        assertTrue(newer("2.4", "2.3-debug"))
        assertFalse(newer("2.9", "2.10"))
        assertFalse(newer("2.1.0", "2.1"))
        for (latest in listOf("", " ", "abc", "2.x", null)) assertFalse(newer(latest, "1.0"))
    }
}
