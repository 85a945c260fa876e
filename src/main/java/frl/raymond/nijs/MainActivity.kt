package frl.raymond.nijs

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.BackHandler
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.result.contract.ActivityResultContracts
import androidx.activity.viewModels
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExtendedFloatingActionButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.material3.rememberTopAppBarState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.key
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.nestedscroll.nestedScroll

/**
 * The single activity. Navigation is a stack kept in [ReaderModel]; this
 * file only wires it to Compose and owns the launchers that need the
 * Activity.
 */
class MainActivity : ComponentActivity() {
    /**
     * Survives configuration changes, so the stack and account outlive recreation.
     */
    private val model: ReaderModel by viewModels()

    /**
     * Folder picker for the vault, launched from the vault dialog. Cancel or
     * back declines the vault.
     */
    private val pickVault = registerForActivityResult(
        ActivityResultContracts.OpenDocumentTree(),
    ) { uri ->
        if (uri != null) model.vaultChosen(uri) else model.vaultDeclined()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        setContent { NijsTheme { App(model) } }
        // Only on first creation: after recreation the same launch intent is still attached and
        // would open its link a second time.
        if (savedInstanceState == null) handle(intent)
    }

    /**
     * Links delivered while the activity is already running arrive here instead of onCreate.
     */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        handle(intent)
    }

    @OptIn(ExperimentalMaterial3Api::class)
    @Composable
    private fun App(model: ReaderModel) {
        // The stack must never be empty; last() throws on an empty list.
        val route = model.stack.last()
        val snackbars = remember { SnackbarHostState() }
        // The top bar hides on scroll-down and returns on scroll-up; its
        // state is kept per route.
        val topBarBehavior = TopAppBarDefaults.enterAlwaysScrollBehavior(
            key(route) { rememberTopAppBarState() },
        )
        val articleRoute = route as? Route.Article
        // Resolved by id so the screen tracks the model's live item.
        val articleItem = articleRoute?.let { model.item(it.itemId) }
        // At the root the handler is disabled, so system back leaves the activity.
        BackHandler(enabled = model.stack.size > 1) { model.back() }

        if (model.askVault) {
            VaultDialog(
                { pickVault.launch(Vault.PICKER_START) },
                model::vaultDeclined,
            )
        }

        val message = model.message
        // Keyed on the message, so a new one restarts the effect; showSnackbar suspends until
        // dismissed, and the message is cleared only after it has been shown.
        LaunchedEffect(message) {
            val shown = model.message
            if (shown != null) {
                snackbars.showSnackbar(shown)
                model.message = null
            }
        }

        Scaffold(
            modifier = Modifier.nestedScroll(topBarBehavior.nestedScrollConnection),
            topBar = {
                when {
                    // Logged out: a bare top bar.
                    model.account == null -> TopAppBar(title = { Logo() })
                    route is Route.Timeline -> TimelineTopBar(model, route.source, topBarBehavior)
                    // The article top bar does not follow `topBarBehavior`.
                    articleItem != null -> ArticleTopBar(model, articleItem)
                    else -> SourcesTopBar(model, topBarBehavior)
                }
            },
            snackbarHost = { SnackbarHost(snackbars) },
            // Offers the next item when there is one.
            floatingActionButton = {
                if (articleItem != null && model.next(articleItem.id) != null) {
                    ExtendedFloatingActionButton(
                        onClick = { model.showNext(articleItem.id) },
                    ) {
                        Text("Next")
                    }
                }
            },
        ) { padding ->
            // Order matters: logged out overrides any route, and an article whose item no longer
            // resolves falls through to the sources screen.
            when {
                model.account == null -> LoginScreen(
                    model,
                    padding,
                    { url ->
                        startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
                    },
                )
                route is Route.Timeline -> TimelineScreen(model, padding)
                // articleItem is null when the id is unknown to the model, not only when the route
                // is not an article.
                articleItem != null -> ArticleScreen(model, articleItem, padding)
                else -> SourcesScreen(model, padding)
            }
        }
    }

    private fun handle(intent: Intent?) {
        // Intents without data, or with a link NijsLink does not accept, are ignored.
        val uri = intent?.data ?: return
        val link = NijsLink.parse(
            uri.scheme,
            uri.host,
            uri.path,
            uri.getQueryParameter("u"),
        ) ?: return
        // The callback opens a URL in the browser.
        model.openLink(link) { url ->
            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
        }
    }
}
