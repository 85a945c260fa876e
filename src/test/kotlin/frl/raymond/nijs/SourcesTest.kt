/*
 * Runs the sources list against the test server: counts and the order of folders and feeds, a
 * server without News, refreshing through the menu and by pulling down, and logging out. rows()
 * takes each clickable node's first text that is not a number, so count badges are skipped and row
 * titles come out in screen order. Each test fills the server first, then saves an account and
 * launches the app.
 */
package frl.raymond.nijs

import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.filterToOne
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.onChildren
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeDown
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

/** Jobs 3, 4 and 12: the sources, refreshing them, and logging out. */
class SourcesTest : AppTest() {
    /** The title of each tappable row, top to bottom. */
    private fun rows(): List<String> = rule.onAllNodes(hasClickAction()).fetchSemanticsNodes()
        .mapNotNull { node -> node.config.getOrNull(SemanticsProperties.Text)?.map { it.text }?.firstOrNull { it.toIntOrNull() == null } }

    /**
     * Finds a row whose merged text holds both its title and its count.
     */
    private fun assertCount(row: String, count: String) =
        rule.onNode(hasText(row) and hasText(count)).assertExists()

    @Test fun sourcesShowCountsAndFoldersInCaseInsensitiveOrder() {
        val blogs = server.addFolder("Blogs")
        server.addFolder("archive")
        val beta = server.addFeed("Beta", blogs)
        server.addItem(server.addFeed("alpha", blogs), "a")
        server.addItem(beta, "b1")
        server.addItem(beta, "b2", unread = false, starred = true)
        server.addItem(server.addFeed("Zeta"), "z")
        server.addFeed("loose")
        saveAccount()
        launch()
        waitFor("Blogs")
        // a, b1 and z are unread, making 3; b2 is read and is the only starred item.
        assertCount("All unread", "3")
        assertCount("All articles", "3")
        assertCount("Starred", "1")
        assertCount("Blogs", "2")
        // Folders and loose feeds mix in one lowercase-title order; feeds inside a folder stay
        // hidden until it is expanded.
        assertEquals(listOf("All unread", "All articles", "Starred", "archive", "Blogs", "loose", "Zeta"), rows())

        // Expands Blogs through its Expand icon; its feeds then sit right below it, sorted the
        // same way.
        rule.onNode(hasText("Blogs")).onChildren().filterToOne(hasContentDescription("Expand")).performClick()
        waitFor("Beta")
        assertEquals(listOf("archive", "Blogs", "alpha", "Beta"), rows().subList(3, 7))
        assertCount("Beta", "1")
    }

    @Test fun aServerWithoutNewsSaysSo() {
        server.newsInstalled = false
        saveAccount()
        launch()
        // substring is set because the shown message holds more than this text.
        waitFor("Nextcloud News is not installed on ${server.url}", substring = true)
    }

    @Test fun menuAndPullRefreshPickUpServerChanges() {
        val feed = server.addFeed("Planet")
        server.addItem(feed, "One")
        saveAccount()
        launch()
        waitFor("Planet")
        assertCount("Planet", "1")
        server.addItem(feed, "Two")
        rule.onNodeWithContentDescription("More").performClick()
        rule.onNodeWithText("Refresh").performClick()
        waitUntil { rule.onAllNodes(hasText("Planet") and hasText("2")).fetchSemanticsNodes().isNotEmpty() }
        server.addItem(feed, "Three")
        // Swiping the scrollable list down starts the pull refresh.
        rule.onNode(hasScrollAction()).performTouchInput { swipeDown() }
        waitUntil { rule.onAllNodes(hasText("Planet") and hasText("3")).fetchSemanticsNodes().isNotEmpty() }
    }

    @Test fun logOutReturnsToLoginAndRevokesThePassword() {
        val account = saveAccount()
        launch()
        waitFor("All unread")
        rule.onNodeWithContentDescription("More").performClick()
        rule.onNodeWithText("Log out").performClick()
        waitFor("Server address")
        assertNull(AccountStore(app).load())
        // Logging out revokes the app password on the server, so calls with the old account get
        // 401; this is polled because revocation happens asynchronously.
        waitUntil { runCatching { NewsApi(account).folders() }.exceptionOrNull()?.message?.endsWith("HTTP 401") == true }
    }
}
