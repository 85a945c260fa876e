package frl.raymond.nijs

import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.onNodeWithText
import org.junit.Test

/** Job 1: the app starts on the login screen, or with a saved account on the sources. */
class StartTest : AppTest() {
    @Test fun loggedOutStartShowsLogin() {
        launch()
        rule.onNodeWithText("Nijs").assertExists()
        rule.onNodeWithText("Log in to your Nextcloud to read Nextcloud News.").assertExists()
        rule.onNodeWithText("Server address").assertExists()
        rule.onNodeWithText("Log in").assertIsNotEnabled()
    }

    @Test fun savedAccountStartsOnTheSources() {
        server.addItem(server.addFeed("Planet"), "One")
        saveAccount()
        launch()
        waitFor("Planet")
        rule.onNodeWithText("Server address").assertDoesNotExist()
    }
}
