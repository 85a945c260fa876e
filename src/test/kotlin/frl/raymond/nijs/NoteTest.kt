/*
 * Unit checks for the note side of highlighting: parsing and building hjir links, choosing a
 * note's path, recognising an existing note, and appending quotes to Markdown text. quote() builds
 * item 7 saved at 86,399 seconds, one second before the first epoch day ends, so the note's date
 * depends on the zone offset passed in. Frontmatter is written only into empty text, and later
 * quotes get the next block number.
 */
package frl.raymond.nijs

import java.time.ZoneOffset
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/** The rules highlights and links rest on. */
class NoteTest {
    private fun quote(title: String = "A/B: c", url: String? = "https://www.News.example/p", author: String? = null,
                      feedTitle: String = "", siteLink: String? = null, text: String = "Said") =
        Quote(7, 1, title, url, author, feedTitle, siteLink, text, savedAt = 86_399)

    @Test fun linksParseOnlyTheirOwnSchemeHostAndShape() {
        assertEquals(NijsLink(12, "https://a.example/?q=1"), NijsLink.parse("hjir", "nijs", "/item/12", "aHR0cHM6Ly9hLmV4YW1wbGUvP3E9MQ"))
        assertEquals(NijsLink(12, null), NijsLink.parse("hjir", "nijs", "/item/12/", null))
        assertNull(NijsLink.parse("https", "nijs", "/item/12", null))
        assertNull(NijsLink.parse("hjir", "other", "/item/12", null))
        assertNull(NijsLink.parse("hjir", "nijs", "/item/x12", null))
        assertNull(NijsLink.parse("hjir", "nijs", "/feed/12", null))
        // A u value that cannot be decoded is ignored, and the link still parses without a url.
        assertEquals(NijsLink(12, null), NijsLink.parse("hjir", "nijs", "/item/12", "!!not base64"))
    }

    @Test fun hjirLinkRoundTripsThroughParse() {
        val url = "https://a.example/p?x=1&y=ü+/="
        val link = android.net.Uri.parse(hjirLink(5, url))
        assertEquals(NijsLink(5, url), NijsLink.parse(link.scheme, link.host, link.path, link.getQueryParameter("u")))
        assertEquals("hjir://nijs/item/5", hjirLink(5, null))
    }

    @Test fun pathTakesTheDomainOrIdWhenTheNameIsTaken() {
        // The name is the title without ":" and "/". When that name is taken, the url's host,
        // lowercased and without www, is added, or the id when there is no url. A title with
        // nothing left becomes "Article 7".
        assertEquals("nijs/A B c.md", ArticleNote.path(quote()) { false })
        assertEquals("nijs/A B c (news.example).md", ArticleNote.path(quote()) { true })
        assertEquals("nijs/A B c (7).md", ArticleNote.path(quote(url = null)) { true })
        assertEquals("nijs/Article 7.md", ArticleNote.path(quote(title = " :/ ")) { false })
    }

    @Test fun isForKnowsTheNoteByUrlOrElseByLink() {
        assertTrue(ArticleNote.isFor("url: https://www.News.example/p", quote()))
        // When there is a url, only the frontmatter url line identifies the note; a bare link to
        // item 7 does not.
        assertFalse(ArticleNote.isFor(hjirLink(7, null), quote()))
        assertTrue(ArticleNote.isFor("[↗](hjir://nijs/item/7) ^nijs-7-1", quote(url = null)))
        assertFalse(ArticleNote.isFor("[↗](hjir://nijs/item/8) ^nijs-8-1", quote(url = null)))
    }

    @Test fun appendWritesFrontmatterOnceAndNumbersQuotes() {
        val first = ArticleNote.append("", quote(feedTitle = "Planet", text = "one\n\ntwo "), ZoneOffset.ofHours(1))
        assertEquals(
            "---\nauteur:\n  - \"[[Planet]]\"\nsite: https://news.example/\nurl: https://www.News.example/p\ndatum: 1970-01-02\n---\n" +
                "[A/B: c](https://www.News.example/p)\n\n> one\n>\n> two\n> [↗](${hjirLink(7, "https://www.News.example/p")}) ^nijs-7-1\n",
            first,
        )
        // Trailing blank lines are cut back, so the next quote follows after one blank line and is
        // numbered 2.
        val second = ArticleNote.append(first + "\n\n", quote(text = "three"))
        assertEquals(first + "\n> three\n> [↗](${hjirLink(7, "https://www.News.example/p")}) ^nijs-7-2\n", second)

        // With no url, author or feed, the frontmatter keeps only datum and the title is plain
        // text.
        val bare = ArticleNote.append("", quote(title = "T", url = null), ZoneOffset.UTC)
        assertEquals("---\ndatum: 1970-01-01\n---\nT\n\n> Said\n> [↗](hjir://nijs/item/7) ^nijs-7-1\n", bare)
    }
}
