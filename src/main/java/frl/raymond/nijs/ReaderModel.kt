package frl.raymond.nijs

import android.app.Application
import android.net.Uri
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import java.io.IOException
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

/**
 * App state and the calls to Nextcloud.
 *
 * Reads and stars are changed locally the instant they happen and written back
 * in the background; if the server cannot be reached, the change is put back.
 */
class ReaderModel(app: Application) : AndroidViewModel(app) {

    internal val store = AccountStore(app)
    internal val vault = Vault(app)
    private val quotes = QuoteQueue(app)
    private val writing = Mutex()

    var account by mutableStateOf(store.load())
        internal set
    var login by mutableStateOf<LoginState>(LoginState.Idle)
        internal set
    var folders by mutableStateOf<List<Folder>>(emptyList()); private set
    var feeds by mutableStateOf<List<Feed>>(emptyList()); private set
    var starredCount by mutableStateOf(0); private set
    var refreshing by mutableStateOf(false); private set
    var error by mutableStateOf<String?>(null); private set
    /** The first time a quote is made, write access has to be granted once. */
    var askVault by mutableStateOf(false); private set

    val stack = mutableStateListOf<Route>(Route.Sources)
    var timeline by mutableStateOf<TimelineState?>(null); private set
    var message by mutableStateOf<String?>(null)

    /** Articles opened by link that the timeline does not hold. */
    private val linked = mutableStateListOf<Item>()

    private var loginJob: Job? = null

    internal fun api(): NewsApi = NewsApi(account ?: error("not logged in"))

    init {
        if (account != null) refresh()
        // Quotes still queued from an earlier run are written now.
        flushQuotes()
    }

    // region login

    fun logIn(server: String, openBrowser: (String) -> Unit) {
        // Only one poll loop runs; starting again drops the earlier session.
        loginJob?.cancel()
        login = LoginState.Waiting
        loginJob = viewModelScope.launch {
            try {
                val session = withContext(Dispatchers.IO) { LoginFlow.start(server) }
                openBrowser(session.login)

                // 600 polls with a two-second delay give the user about 20 minutes to approve in
                // the browser.
                repeat(600) { // up to 600 polls, two seconds apart
                    val got = withContext(Dispatchers.IO) {
                        try {
                            LoginFlow.poll(session.poll)
                        } catch (e: IOException) {
                            // A network failure during one poll counts as "not approved yet", so
                            // polling goes on instead of failing the login.
                            null
                        }
                    }
                    if (got != null) {
                        store.save(got)
                        account = got
                        login = LoginState.Idle
                        refresh()
                        return@launch
                    }
                    delay(2000)
                }
                login = LoginState.Failed("Login timed out")
            } catch (e: CancellationException) {
                throw e // a cancel or a new login already set the state
            } catch (e: Exception) {
                login = LoginState.Failed(e.message ?: e.toString())
            }
        }
    }

    fun cancelLogin() {
        loginJob?.cancel()
        login = LoginState.Idle
    }

    fun logOut() {
        // Logging out with no account does nothing. The account is kept in acct because account is
        // cleared before the revoke runs.
        val acct = account ?: return
        store.clear()
        account = null
        folders = emptyList()
        feeds = emptyList()
        timeline = null
        stack.clear()
        stack.add(Route.Sources)
        viewModelScope.launch(Dispatchers.IO) {
            // The local logout is already done, so a failed revoke is ignored.
            runCatching { LoginFlow.revoke(acct) } // leave no dead token on the server
        }
    }

    // endregion

    fun refresh() {
        if (account == null) return
        refreshing = true
        viewModelScope.launch {
            try {
                // Either request failing leaves the previous folders and feeds in place and only
                // sets error.
                val (f, l) = withContext(Dispatchers.IO) { api().folders() to api().feeds() }
                folders = f
                feeds = l.feeds
                starredCount = l.starredCount
                error = null
                // An open timeline is rebuilt from scratch, dropping the items loaded so far.
                timeline?.let { reload(it.source) }
            } catch (e: NewsNotInstalled) {
                error = "Nextcloud News is not installed on ${account?.server}. Install it under Apps › News."
            } catch (e: Exception) {
                error = e.message ?: e.toString()
            } finally {
                refreshing = false
            }
        }
    }

    // region unread counts, derived from the feed list

    fun unreadCount(source: Source): Int = when (source) {
        // Both sources report the unread total over all feeds.
        Source.AllUnread, Source.All -> feeds.sumOf { it.unreadCount }
        Source.Starred -> starredCount
        is Source.Folder -> feeds.filter { it.folderId == source.id }.sumOf { it.unreadCount }
        is Source.Feed -> feeds.firstOrNull { it.id == source.id }?.unreadCount ?: 0
    }

    fun feedTitle(id: Long): String = feeds.firstOrNull { it.id == id }?.title.orEmpty()

    // endregion
    // region navigation

    fun open(source: Source) {
        stack.add(Route.Timeline(source))
        // Reopening the source already shown keeps its loaded items.
        if (timeline?.source != source) reload(source)
    }

    private fun reload(source: Source) {
        timeline = TimelineState(source)
        loadMore()
    }

    fun loadMore() {
        val tl = timeline ?: return
        // Blocks a second load while one is running or after the end is reached.
        if (tl.loading || tl.endReached) return
        tl.loading = true
        viewModelScope.launch {
            try {
                val batch = withContext(Dispatchers.IO) { newestFirst(api().items(tl.source, -1)) }
                // everything comes in one batch: there is no next page
                tl.items.addAll(batch)
                tl.endReached = true
            } catch (e: Exception) {
                message = "Couldn't load articles: ${e.message}"
                // A failed load also ends the list, so loadMore will not retry until the source is
                // reloaded.
                tl.endReached = true
            } finally {
                tl.loading = false
            }
        }
    }

    /** Mark every article of the open source up to its newest loaded one as read. */
    fun markAllRead() {
        val tl = timeline ?: return
        val newest = tl.items.maxOfOrNull { it.id } ?: return
        // Taken before the replacements so the revert can restore the original items.
        val open = tl.items.filter { it.unread }
        for (item in open) {
            replace(item.copy(unread = false))
            adjustUnread(item.feedId, -1)
        }
        launchOrRevert({ api().markAllRead(tl.source, newest) }) {
            // Put them back when the server could not be told.
            for (item in open) {
                replace(item)
                adjustUnread(item.feedId, +1)
            }
        }
    }

    // endregion
    // region articles

    fun item(id: Long): Item? = timeline?.items?.firstOrNull { it.id == id }
        ?: linked.firstOrNull { it.id == id }

    /**
     * Open the article a link points at: from the loaded articles if they hold it,
     * fetched from Nextcloud News otherwise, and only then in a browser.
     */
    fun openLink(link: NijsLink, fallback: (String) -> Unit) {
        if (account == null) { link.url?.let(fallback); return }
        viewModelScope.launch {
            // The loaded articles are checked first, so no request is made for an article already
            // held.
            val item = item(link.itemId)
                ?: runCatching { withContext(Dispatchers.IO) { api().item(link.itemId) } }.getOrNull()
            if (item == null) {
                val url = link.url
                if (url != null) fallback(url) else message = "Article not found in Nextcloud News"
                return@launch
            }
            // Added only when neither the timeline nor linked holds it, so linked never gets
            // duplicates.
            if (item(item.id) == null) linked.add(item)
            stack.clear()
            // The stack becomes the root plus the article, so back leads to the sources.
            stack.addAll(listOf(Route.Sources, Route.Article(item.id)))
        }
    }

    fun openItem(item: Item) {
        stack.add(Route.Article(item.id))
        if (item.unread) setRead(item, true)
    }

    fun setRead(item: Item, read: Boolean) {
        // An item already in the wanted state returns here, so a repeated call neither sends a
        // request nor shifts the unread count twice.
        if (item.unread == !read) return
        replace(item.copy(unread = !read))
        adjustUnread(item.feedId, if (read) -1 else +1)
        launchOrRevert({ api().setRead(item.id, read) }) {
            // item is the copy from before the change, so the revert restores its earlier state.
            replace(item)
            adjustUnread(item.feedId, if (read) +1 else -1)
        }
    }

    fun toggleStar(item: Item) {
        val wanted = !item.starred
        replace(item.copy(starred = wanted))
        starredCount += if (wanted) 1 else -1
        launchOrRevert({ api().setStarred(item.id, wanted) }) {
            replace(item)
            starredCount += if (wanted) -1 else +1
        }
    }

    // endregion
    // region Obsidian

    fun quote(itemId: Long, text: String) {
        val item = item(itemId) ?: return
        val feed = feeds.firstOrNull { it.id == item.feedId }
        quotes.add(
            Quote(
                itemId = item.id,
                feedId = item.feedId,
                title = item.title ?: "(no title)",
                url = item.url,
                author = item.author,
                feedTitle = feed?.title.orEmpty(),
                siteLink = feed?.link,
                text = text,
                savedAt = System.currentTimeMillis() / 1000,
            ),
        )
        flushQuotes()
    }

    /** Write queued quotes into their notes. One note per article, however many passages. */
    fun flushQuotes() {
        if (vault.tree == null) {
            // No vault yet: ask for one if quotes are waiting.
            if (!quotes.all().isEmpty()) askVault = true
            return
        }
        viewModelScope.launch {
            // One writer at a time, so two flushes don't write the same queued quote.
            writing.withLock {
                try {
                    for (quote in quotes.all()) {
                        val placed = withContext(Dispatchers.IO) {
                            // A path counts as taken only when a note already exists there for a
                            // different article; an empty path or this article's own note is
                            // reused.
                            val path = ArticleNote.path(quote) { taken ->
                                vault.read(taken)?.let { !ArticleNote.isFor(it, quote) } ?: false
                            }
                            vault.write(path, ArticleNote.append(vault.read(path) ?: "", quote))
                            path
                        }
                        // A quote leaves the queue only after its note is written; an exception
                        // stops the loop and the rest stay queued for the next flush.
                        quotes.remove(quote)
                        // For example, a path ending in "/Some Title.md" gives "Some Title".
                        message = "Quote added to ${placed.substringAfterLast('/').removeSuffix(".md")}"
                    }
                } catch (e: Exception) {
                    message = "Couldn't write to the vault: ${e.message}"
                }
            }
        }
    }

    fun vaultChosen(tree: Uri) {
        askVault = false
        vault.choose(tree)
        flushQuotes()
    }

    fun vaultDeclined() {
        askVault = false
        message = "Quote kept; it goes to Obsidian once a vault is chosen"
    }

    // endregion
    // region navigation within the open list

    /** The item after [id] in the timeline, for article-to-article reading. */
    fun next(id: Long): Item? {
        val items = timeline?.items ?: return null
        val i = items.indexOfFirst { it.id == id }
        // If id is not in the list, i is -1 and the first item is returned.
        return items.getOrNull(i + 1)
    }

    fun showNext(current: Long) {
        val item = next(current) ?: return
        // The current article is swapped for the next, so back returns to the list, not through
        // every article read.
        stack.removeAt(stack.lastIndex)
        openItem(item)
    }

    // endregion

    /** Pop one level. Returns false on the root. */
    fun back(): Boolean {
        // The root route is never popped.
        if (stack.size <= 1) return false
        stack.removeAt(stack.lastIndex)
        return true
    }

    // region helpers

    private fun replace(item: Item) {
        // An item can be in both lists; each copy is updated.
        for (list in listOfNotNull(timeline?.items, linked)) {
            val at = list.indexOfFirst { it.id == item.id }
            if (at >= 0) list[at] = item
        }
    }

    private fun adjustUnread(feedId: Long, delta: Int) {
        feeds = feeds.map {
            // For example, a count of 0 with a delta of -1 stays 0.
            if (it.id != feedId) it else it.copy(unreadCount = (it.unreadCount + delta).coerceAtLeast(0))
        }
    }

    private fun launchOrRevert(call: () -> Unit, revert: () -> Unit) {
        viewModelScope.launch {
            try {
                withContext(Dispatchers.IO) { call() }
            } catch (e: Exception) {
                revert()
                message = "Couldn't reach Nextcloud: ${e.message}"
            }
        }
    }

    // endregion
}
