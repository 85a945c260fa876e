/*
 * Runs one feed with three articles through the real activity and the test server: each test logs
 * in, opens Planet, taps an article, then checks what the web view loaded and what the server
 * recorded. The fields run when each test instance is built, so the server already holds the feed
 * and items before open is called. page() reads the HTML most recently handed to
 * loadDataWithBaseURL, so waiting on it tracks each newly shown article. Robolectric shadows give
 * the loaded page, the web view client and the intents that were started.
 */
package frl.raymond.nijs

import android.content.Intent
import android.net.Uri
import android.webkit.WebResourceRequest
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

/** Jobs 6, 7 and 8: reading an article, star and read, share and browser. */
class ArticleTest : AppTest() {
    private val feed = server.addFeed("Planet")
    /**
     * Only First has an author, so only its byline gains " · Ann".
     */
    private val first = server.addItem(feed, "First", "<p>Body one</p>", url = "https://blog.example/1", author = "Ann")
    private val second = server.addItem(feed, "Second", "<p>Body two</p>", url = "https://blog.example/2")
    private val third = server.addItem(feed, "Third")

    /** Logs in, opens the feed and taps the article titled [title]. */
    private fun open(title: String) {
        saveAccount()
        launch()
        tap("Planet")
        tap(title)
    }

    private fun page(): String = shadowOf(webView()).lastLoadDataWithBaseURL.data

    @Test fun openingReadsTheArticleAndNextAndBackMoveThroughTheList() {
        open("Second")
        // Opening an article marks it read on the server without a further tap; this is polled
        // because the call is asynchronous.
        waitUntil { !server.item(second)!!.unread }
        assertTrue(page().contains("<h1>Second</h1>"))
        // The article's own url is the base URL, so relative links in the body resolve against it.
        assertEquals("https://blog.example/2", shadowOf(webView()).lastLoadDataWithBaseURL.baseUrl)
        assertTrue(page().contains("<div class=\"meta\">Planet</div>"))
        // Next leads from Second to First, which is then marked read as well.
        rule.onNodeWithText("Next").performClick()
        waitUntil { page().contains("<div class=\"meta\">Planet · Ann</div>") && page().contains("<p>Body one</p>") }
        waitUntil { !server.item(first)!!.unread }

        rule.onNodeWithContentDescription("Back").performClick()
        waitFor("Second")
        activity.onBackPressedDispatcher.onBackPressed()
        waitFor("All unread")
        // First and Second are now read, so only Third counts and the Planet row shows 1.
        rule.onNode(hasText("Planet") and hasText("1")).assertExists()
        activity.onBackPressedDispatcher.onBackPressed()
        // The sources list is the root, so one more back finishes the activity.
        assertTrue(activity.isFinishing)
    }

    @Test fun starAndReadReachTheServerOrArePutBack() {
        open("First")
        rule.onNodeWithContentDescription("Star").performClick()
        waitUntil { server.item(first)!!.starred }
        rule.onNodeWithContentDescription("Mark as unread").performClick()
        waitUntil { server.item(first)!!.unread }

        // With News off, the next call fails, so the unstar must be put back: the button still
        // reads Unstar and the error is shown.
        server.newsInstalled = false
        rule.onNodeWithContentDescription("Unstar").performClick()
        waitFor("Couldn't reach Nextcloud: News API /items/$first/unstar: not found")
        rule.onNodeWithContentDescription("Unstar").assertExists()
    }

    @Test fun shareBrowserAndTappedLinksStartOtherApps() {
        open("First")
        rule.onNodeWithContentDescription("Share").performClick()
        val chooser = startedIntent()
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        @Suppress("DEPRECATION")
        val share = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals("https://blog.example/1", share.getStringExtra(Intent.EXTRA_TEXT))

        rule.onNodeWithContentDescription("Open in browser").performClick()
        assertEquals(Uri.parse("https://blog.example/1"), startedIntent().data)

        val web = webView()
        val tapped = object : WebResourceRequest {
            override fun getUrl() = Uri.parse("https://elsewhere.example/a")
            override fun isForMainFrame() = true
            override fun isRedirect() = false
            override fun hasGesture() = true
            override fun getMethod() = "GET"
            override fun getRequestHeaders() = emptyMap<String, String>()
        }
        // True means the web view does not load the tapped link itself; an ACTION_VIEW intent for
        // that url is started instead, and the page stays unchanged.
        assertTrue(shadowOf(web).webViewClient.shouldOverrideUrlLoading(web, tapped))
        val link = startedIntent()
        assertEquals(Intent.ACTION_VIEW, link.action)
        assertEquals(tapped.url, link.data)
        assertFalse(page().contains("elsewhere"))
    }
}
