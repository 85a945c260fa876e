/*
 * Opens hjir item links built by hjirLink at launch, through onNewIntent while the app runs, while
 * logged out, and for an unknown id. When logged in, the link shows the article in the web view.
 * When logged out, the url carried in the link goes to the browser. An unknown id with no url
 * shows a message and starts no other activity.
 */
package frl.raymond.nijs

import android.content.Intent
import android.net.Uri
import androidx.test.platform.app.InstrumentationRegistry
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

/** Job 11: hjir://nijs/item/<id> links open the article. */
class DeepLinkTest : AppTest() {
    private val feed = server.addFeed("Planet")
    private val older = server.addItem(feed, "Older", url = "https://blog.example/old", unread = false)
    private val newer = server.addItem(feed, "Newer")

    private fun link(id: Long, url: String?) =
        Intent(Intent.ACTION_VIEW, Uri.parse(hjirLink(id, url))).setClass(app, MainActivity::class.java)

    private fun page(): String = shadowOf(webView()).lastLoadDataWithBaseURL.data

    @Test fun linksAtLaunchAndWhileRunningOpenTheArticle() {
        saveAccount()
        launch(link(older, "https://blog.example/old"))
        waitUntil { page().contains("<h1>Older</h1>") }

        // Hands the second link to the running activity as a new intent.
        InstrumentationRegistry.getInstrumentation().callActivityOnNewIntent(activity, link(newer, null))
        waitUntil { page().contains("<h1>Newer</h1>") }
        // Back from an article opened by link lands on the sources list.
        activity.onBackPressedDispatcher.onBackPressed()
        waitFor("All unread")
    }

    @Test fun loggedOutTheLinkOpensInTheBrowser() {
        // The ampersands in the query must survive being carried inside the link.
        launch(link(older, "https://blog.example/old?a=1&b=2"))
        val browser = startedIntent()
        assertEquals(Intent.ACTION_VIEW, browser.action)
        assertEquals("https://blog.example/old?a=1&b=2", browser.dataString)
    }

    @Test fun anUnknownArticleWithoutAUrlIsNotFound() {
        saveAccount()
        launch(link(999, null))
        waitFor("Article not found in Nextcloud News")
        assertTrue(shadowOf(app).nextStartedActivity == null)
    }
}
