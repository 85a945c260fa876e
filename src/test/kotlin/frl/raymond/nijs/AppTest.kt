package frl.raymond.nijs

import android.app.Application
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import java.net.URL
import java.time.Duration
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubs.StandInNextcloud

/** MainActivity under Robolectric, against the stand-in Nextcloud server. */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
    @get:Rule val rule = createEmptyComposeRule()
    val server = StandInNextcloud()
    val app: Application get() = ApplicationProvider.getApplicationContext()
    lateinit var activity: MainActivity
    private var scenario: ActivityScenario<MainActivity>? = null

    /** Robolectric keeps statics between tests: the factory would hand out the last test's app. */
    @Before fun forgetLastApplication() {
        ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance")
            .apply { isAccessible = true }.set(null, null)
    }

    @After fun stop() {
        scenario?.close()
        server.close()
    }

    /** Logs in through the app's own flow, visiting the login page, and saves the account. */
    fun saveAccount(): Account {
        val start = LoginFlow.start(server.url)
        URL(start.login).readText()
        return LoginFlow.poll(start.poll)!!.also { AccountStore(app).save(it) }
    }

    fun launch(intent: Intent = Intent(app, MainActivity::class.java)) {
        scenario = ActivityScenario.launch<MainActivity>(intent).onActivity { activity = it }
    }

    /** Closes the app and starts it again. */
    fun restart() {
        scenario?.close()
        forgetLastApplication()
        launch()
    }

    /** Waits, letting delayed work on the main looper run, until [done]. */
    fun waitUntil(done: () -> Boolean) = rule.waitUntil(10_000) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        done()
    }

    fun waitFor(text: String, substring: Boolean = false) =
        waitUntil { rule.onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty() }

    /** Taps the row showing [text] once it shows. */
    fun tap(text: String) {
        waitFor(text)
        rule.onNodeWithText(text).performClick()
    }

    /** The article's web view, once it shows. */
    fun webView(): QuoteWebView {
        var found: QuoteWebView? = null
        fun search(view: View) {
            if (view is QuoteWebView) found = view
            if (view is ViewGroup) for (i in 0 until view.childCount) search(view.getChildAt(i))
        }
        waitUntil { search(activity.window.decorView); found != null }
        return found!!
    }

    /** The next intent an activity was started with, waiting for it. */
    fun startedIntent(): Intent {
        var intent: Intent? = null
        waitUntil { intent = shadowOf(app).nextStartedActivity; intent != null }
        return intent!!
    }
}
