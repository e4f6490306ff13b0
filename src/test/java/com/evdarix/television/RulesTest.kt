/*
 * Exercises the M3U parser and the stores backed by shared preferences without any UI. Robolectric
 * supplies the appContext whose preferences the stores read and write, and the tests poke those
 * preferences directly to simulate corrupt or tampered data.
 */
package com.evdarix.television

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class RulesTest {
    @Test fun m3uKindsDefaultsAndSharedIds() {
        val text = """#EXTM3U
            #EXTINF:-1 tvg-id="f1" tvg-logo="http://l/f.png" group-title="VOD Séries",Both
            http://h/live/a.ts
            #EXTINF:-1 group-title="Divers",Episode
            http://h/series/e1.mp4
            not a url
            http://h/raw.ts
            #EXTINF:-1 group-title="Divers",Episode
            http://h/series/e1.mp4
        """.trimIndent()
        val entries = M3uRepository().parse(text.reader().buffered())
        // Five URLs give four entries: "not a url" is skipped, a URL that directly follows a Uri
        // line counts only once, and the /series/ paths give SERIES. Duplicates are kept, since
        // the last episode appears again.
        assertEquals(listOf(MediaKind.MOVIE, MediaKind.SERIES, MediaKind.LIVE, MediaKind.SERIES), entries.map { it.kind })
        assertEquals(listOf("f1", "http://l/f.png"), listOf(entries[0].tvgId, entries[0].logo))
        // An entry without an #EXTINF line gets the fallback name "Sans nom" and group "Autres".
        assertEquals(listOf("Sans nom", "Autres"), listOf(entries[2].name, entries[2].group))
        // The repeated episode gets the same id as its first occurrence, so ids follow content,
        // not position.
        assertEquals(entries[1].id, entries[3].id)
    }

    @Test fun playlistCacheRoundTripsPerProviderAndDropsACorruptCache() {
        val cache = PlaylistCacheStore(appContext)
        val entries = listOf(MediaEntry("i", "N", "http://u", "G", "L", "T", MediaKind.SERIES))
        cache.save("a", entries)
        assertEquals(entries, cache.load("a"))
        assertTrue(cache.load("b").isEmpty())
        // Writes truncated JSON straight into the preferences key the cache uses for provider "b";
        // loading must then give an empty list rather than throw.
        appContext.getSharedPreferences("playlist_cache", 0).edit().putString("entries_b", "[{\"id\":\"x\",\"kind\":\"OLD\"},").commit()
        assertTrue(cache.load("b").isEmpty())
        cache.clear("a")
        assertTrue(cache.load("a").isEmpty())
    }

    @Test fun providerStoreActiveAndDeleteFallBack() {
        val store = ProviderStore(appContext)
        assertNull(store.default())
        store.save(ProviderConfig("a", "A", "m3u"))
        store.save(ProviderConfig("b", "B", "m3u"))
        // With no provider set active, the default is the one saved last, "b".
        assertEquals("b", store.default()?.id)
        store.setActive("a")
        assertEquals("a", store.active()?.id)
        store.delete("a")
        // Deleting the active provider falls back to the remaining one, and deleting the last
        // leaves no default.
        assertEquals("b", store.default()?.id)
        store.delete("b")
        assertNull(store.default())
    }

    @Test fun trialLastsSevenDaysIsNotExtendedAndFlagsARewoundClock() {
        val trial = TrialStore(appContext)
        val first = trial.start()
        assertTrue(first.active)
        assertEquals(7, first.remainingDays)
        // Calling start() again keeps the first expiry instead of restarting the seven days.
        assertEquals(first.expiresAt, trial.start().expiresAt)
        // Setting last_seen one hour ahead makes the current time earlier than a recorded one,
        // which the store must treat as a rewound clock and an expired trial.
        appContext.getSharedPreferences("trial", 0).edit().putLong("last_seen", System.currentTimeMillis() + 3_600_000).commit()
        val rewound = trial.state()
        assertTrue(rewound.clockTampered && rewound.expired && !rewound.active)
    }
}
