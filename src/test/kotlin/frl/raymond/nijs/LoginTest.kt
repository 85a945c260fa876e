/*
 * Runs the browser login flow against the test server in three cases: approving it, cancelling
 * while the app waits, and an address that has no flow. logInAt types the address into the field
 * and presses Log in. The cancel test keeps the server's monitor so the login call stays in flight
 * while Cancel is tapped.
 */
package frl.raymond.nijs

import android.content.Intent
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.lifecycle.ViewModelProvider
import java.net.URL
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

/** Job 2: log in through the browser, cancel, and a failing server. */
class LoginTest : AppTest() {
    private fun logInAt(address: String) {
        rule.onNodeWithText("Server address").performTextInput(address)
        rule.onNodeWithText("Log in").performClick()
    }

    @Test fun approvedLoginSavesTheAccountAndLoadsTheSources() {
        val feed = server.addFeed("Planet")
        server.addItem(feed, "One")
        server.addItem(feed, "Two")
        launch()
        // A trailing slash is accepted, and the saved server address comes out without it.
        logInAt(server.url + "/")
        val browser = startedIntent()
        assertEquals(Intent.ACTION_VIEW, browser.action)
        assertTrue(browser.dataString!!.startsWith(server.url + "/index.php/login/v2/flow/"))
        waitFor("Cancel")
        // Visiting the login page, as saveAccount does, lets the app's polling return the account.
        URL(browser.dataString).readText()
        waitFor("Planet")
        // Both items are unread, so the Planet row shows 2.
        rule.onNode(hasText("Planet") and hasText("2")).assertExists()
        assertEquals(server.url, AccountStore(app).load()!!.server)
    }

    @Test fun cancelWhileWaitingBringsTheAddressBack() {
        launch()
        // The stand-in answers one request at a time: holding it keeps the login's call in flight.
        synchronized(server) {
            logInAt(server.url)
            waitFor("Cancel")
            rule.onNodeWithText("Cancel").performClick()
        }
        waitFor("Server address")
        // The cancelled call's late answer is no failure.
        repeat(5) { waitUntil { true }; Thread.sleep(100) }
        // The model's login state must be back at Idle, not a failure.
        assertEquals(LoginState.Idle, ViewModelProvider(activity)[ReaderModel::class.java].login)
    }

    @Test fun anAddressWithoutTheFlowShowsTheFailure() {
        launch()
        // This path has no flow endpoint, so the server's 404 shows as the message.
        logInAt(server.url + "/elsewhere")
        waitFor("Login flow: HTTP 404")
    }
}
