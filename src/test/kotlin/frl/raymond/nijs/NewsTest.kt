/*
 * Plain unit checks of newestFirst, excerpt, itemsQuery and the article byline, with no server or
 * activity.
 */
package frl.raymond.nijs

import androidx.compose.ui.graphics.Color
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

/** The rules the timeline and article rest on. */
class NewsTest {
    private fun item(id: Long, pubDate: Long?) = Item(id = id, feedId = 1, pubDate = pubDate)

    @Test fun newestFirstPutsFutureDatesLastAndUndatedBelowDated() {
        val items = listOf(item(1, 100), item(2, null), item(3, 300), item(4, 2_000), item(5, null), item(6, 1_500))
        // With now = 1000, the dated past items come first (300, then 100), then the undated 5 and
        // 2 by descending id, then the future items ascending (1500, then 2000).
        assertEquals(listOf(3L, 1, 5, 2, 6, 4), newestFirst(items, now = 1_000).map { it.id })
    }

    @Test fun excerptIsPlainTextCutAtAWord() {
        val html = "<style>p { x }</style><p>Caf&#233; &lt;b&gt;&nbsp;&quot;x&quot; &#x1F600; &#99999999;</p>\n<script>no()</script>"
        // Entities decode, including one beyond the BMP; 99999999 is no valid code point, so it
        // stays as written; style and script contents are dropped.
        assertEquals("Café <b> \"x\" \uD83D\uDE00 &#99999999;", excerpt(html))
        // Cutting to 10 characters gives "one two th"; it is trimmed back to the last space, then
        // the ellipsis is added.
        assertEquals("one two…", excerpt("<p>one two three</p>", max = 10))
        assertEquals("", excerpt(null))
    }

    @Test fun itemsQueryNamesEachSourceType() {
        assertEquals("type=0&id=7&getRead=false&batchSize=-1", itemsQuery(Source.Feed(7, "f"), -1, null))
        assertEquals("type=1&id=3&getRead=false&batchSize=20&offset=90", itemsQuery(Source.Folder(3, "d"), 20, 90))
        assertEquals("type=2&id=0&getRead=true&batchSize=-1", itemsQuery(Source.Starred, -1, null))
        assertEquals("type=3&id=0&getRead=false&batchSize=-1", itemsQuery(Source.AllUnread, -1, null))
        assertEquals("type=3&id=0&getRead=true&batchSize=-1", itemsQuery(Source.All, -1, null))
    }

    @Test fun articleBylineDropsABlankFeedAndAnAuthorEqualToIt() {
        fun byline(feed: String, author: String?) =
            articleHtml(Item(1, 1, "T", author = author), feed, Color.Black, Color.Gray, Color.Blue, Color.LightGray, Color.White)
                .substringAfter("<div class=\"meta\">").substringBefore("</div>")
        // A blank feed leaves only the author, HTML-escaped.
        assertEquals("Ann &amp; Bo", byline(" ", "Ann & Bo"))
        // An author equal to the feed apart from case and outer blanks is dropped.
        assertEquals("Planet", byline("Planet", " planet "))
        assertEquals("Planet · Ann", byline("Planet", "Ann"))
        assertTrue(byline("", null).isEmpty())
    }
}
