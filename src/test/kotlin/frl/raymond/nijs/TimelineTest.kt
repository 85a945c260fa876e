/*
 * Runs one source's timeline against the test server: the listing and its excerpts, the refresh
 * button, an empty source, a failed load, and mark all read. now is read once, in seconds, so the
 * pubDates given to the server are relative to the start of the test. Each test saves an account,
 * launches the app and taps a source row before it checks the list.
 */
package frl.raymond.nijs

import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import org.junit.Assert.assertTrue
import org.junit.Test

/** Jobs 5, 4 and 9: the timeline, its refresh button, and mark all read. */
class TimelineTest : AppTest() {
    private val now = System.currentTimeMillis() / 1000

    @Test fun aFeedListsItsArticlesNewestFirstAndRefreshRebuildsIt() {
        val feed = server.addFeed("Planet")
        server.addItem(feed, "Older", "<p>Tom &amp; <b>Jerry</b>&#x21;</p>", pubDate = now - 7200)
        // A null title shows as "(no title)"; it is the newer item, so it sits above Older.
        server.addItem(feed, null, "<p>Untitled</p>", pubDate = now - 60)
        saveAccount()
        launch()
        tap("Planet")
        waitFor("Older")
        rule.onAllNodesWithContentDescription("Unread").assertCountEquals(2)
        // The excerpt decodes entities and turns tags into spaces, giving "Tom & Jerry !".
        rule.onNodeWithText("Tom & Jerry !").assertExists()
        assertTrue(rule.onNodeWithText("(no title)").fetchSemanticsNode().boundsInRoot.top <
            rule.onNodeWithText("Older").fetchSemanticsNode().boundsInRoot.top)
        // The byline joins the feed title and a relative age; 7200 seconds reads as 2 hours ago.
        rule.onNodeWithText("Planet · 2 hours ago").assertExists()

        server.addItem(feed, "Fresh", pubDate = now)
        rule.onNodeWithContentDescription("Refresh").performClick()
        waitFor("Fresh")
    }

    @Test fun anEmptySourceSaysSoAndAFailedLoadShowsAMessage() {
        saveAccount()
        launch()
        tap("Starred")
        waitFor("No articles")
        rule.onNodeWithContentDescription("Back").performClick()
        // News is turned off only after Starred has loaded, so the next source load fails.
        server.newsInstalled = false
        tap("All articles")
        waitFor("Couldn't load articles: Nextcloud News is not installed on this server")
    }

    @Test fun markAllReadReadsTheSourceOnTheServer() {
        val feed = server.addFeed("Planet")
        val first = server.addItem(feed, "One")
        val second = server.addItem(feed, "Two")
        saveAccount()
        launch()
        tap("Planet")
        waitFor("Two")
        rule.onNodeWithContentDescription("Mark all as read").performClick()
        // Both items must be read on the server, not only in the list.
        waitUntil { server.item(first)!!.unread == false && server.item(second)!!.unread == false }
        rule.onAllNodesWithContentDescription("Unread").assertCountEquals(0)
        rule.onNodeWithContentDescription("Back").performClick()
        waitFor("Planet")
        // With both items read, no count of 2 remains on the sources list.
        rule.onAllNodesWithText("2").assertCountEquals(0)
    }
}
