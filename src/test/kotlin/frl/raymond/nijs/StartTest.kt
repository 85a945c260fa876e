package frl.raymond.nijs

import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Job 1: the app starts logged out on the login screen. */
@RunWith(RobolectricTestRunner::class)
class StartTest {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    @Test fun loggedOutStartShowsLogin() {
        rule.onNodeWithText("Nijs").assertExists()
        rule.onNodeWithText("Log in to your Nextcloud to read Nextcloud News.").assertExists()
        rule.onNodeWithText("Server address").assertExists()
        rule.onNodeWithText("Log in").assertIsNotEnabled()
    }
}
