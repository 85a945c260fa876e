package frl.raymond.nijs

import android.text.format.DateUtils
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.ListItem
import androidx.compose.material3.ListItemDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarScrollBehavior
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

// ---- login -----------------------------------------------------------------

/** Login screen: asks for the server address and starts the browser login
 *  flow, showing a waiting state until it completes or is cancelled. */
@Composable
fun LoginScreen(model: ReaderModel, padding: PaddingValues, openBrowser: (String) -> Unit) {
    // Saveable, so the typed address survives configuration changes.
    var pasted by rememberSaveable { mutableStateOf("") }
    Column(
        modifier = Modifier.padding(padding).padding(24.dp).fillMaxSize(),
        verticalArrangement = Arrangement.spacedBy(16.dp),
    ) {
        Text("Log in to your Nextcloud to read Nextcloud News.")
        // While waiting, the address field is replaced by the cancel button. The typed text is
        // kept, so it is back after a cancel.
        when (val login = model.login) {
            LoginState.Waiting -> {
                Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(16.dp)) {
                    CircularProgressIndicator(modifier = Modifier.size(24.dp))
                    Text("Log in in the browser, then come back here.")
                }
                OutlinedButton(onClick = model::cancelLogin) { Text("Cancel") }
            }
            else -> {
                OutlinedTextField(
                    value = pasted,
                    onValueChange = { pasted = it },
                    label = { Text("Server address") },
                    placeholder = { Text("https://cloud.example") },
                    modifier = Modifier.fillMaxWidth(),
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Uri),
                    singleLine = true,
                )
                // Any other non-waiting state shows only the field and button; only Failed adds
                // its message.
                if (login is LoginState.Failed) {
                    Text(login.message, color = MaterialTheme.colorScheme.error)
                }
                Button(
                    onClick = { model.logIn(pasted, openBrowser) },
                    enabled = pasted.isNotBlank(),
                ) { Text("Log in") }
            }
        }
    }
}

// ---- sources tree ----------------------------------------------------------

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun SourcesTopBar(model: ReaderModel, scroll: TopAppBarScrollBehavior) {
    var menuOpen by remember { mutableStateOf(false) }
    TopAppBar(
        title = { Text(stringResource(R.string.app_name)) },
        actions = {
            IconButton(onClick = { menuOpen = true }) { Icon(painterResource(R.drawable.ic_more), "More") }
            DropdownMenu(expanded = menuOpen, onDismissRequest = { menuOpen = false }) {
                DropdownMenuItem(
                    text = { Text("Refresh") },
                    onClick = { menuOpen = false; model.refresh() },
                )
                DropdownMenuItem(
                    text = { Text("Log out") },
                    onClick = { menuOpen = false; model.logOut() },
                )
            }
        },
        scrollBehavior = scroll,
    )
}

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun SourcesScreen(model: ReaderModel, padding: PaddingValues) {
    // Ids of the expanded folders. It is saveable so the tree keeps its shape across configuration
    // changes.
    var expanded by rememberSaveable { mutableStateOf(setOf<Long>()) }

    PullToRefreshBox(
        isRefreshing = model.refreshing,
        onRefresh = model::refresh,
        modifier = Modifier.padding(padding).fillMaxSize(),
    ) {
        LazyColumn(modifier = Modifier.fillMaxSize()) {
            model.error?.let { error ->
                item {
                    Text(error, color = MaterialTheme.colorScheme.error,
                        modifier = Modifier.padding(16.dp))
                }
            }

            // The three fixed sources always come first, ahead of the folders and feeds.
            item { SourceRow(model, Source.AllUnread, "All unread", R.drawable.ic_inbox) }
            item { SourceRow(model, Source.All, "All articles", R.drawable.ic_all_inbox) }
            item { SourceRow(model, Source.Starred, "Starred", R.drawable.ic_star) }

            // Folders are sorted by name and their feeds by title on every composition, so order
            // does not depend on the server.
            for (folder in model.folders.sortedWith(FolderNameComparator())) {
                // Read once here so the row's icon and the toggle both use the state from this
                // composition.
                val isExpanded = folder.id in expanded
                // The "folder-" and "feed-" prefixes keep folder and feed ids from clashing as
                // keys in the same list.
                item(key = "folder-${folder.id}") {
                    SourceRow(model, Source.Folder(folder.id, folder.name), folder.name, R.drawable.ic_folder,
                        trailing = {
                            IconButton(onClick = {
                                expanded = if (isExpanded) expanded - folder.id else expanded + folder.id
                            }) {
                                Icon(
                                    painterResource(if (isExpanded) R.drawable.ic_expand_less else R.drawable.ic_expand_more),
                                    if (isExpanded) "Collapse" else "Expand",
                                )
                            }
                        },
                    )
                }
                if (isExpanded) {
                    val folderFeeds = model.feeds.filter { it.folderId == folder.id }.sortedWith(SourcesFolderFeedTitleComparator())
                    items(folderFeeds.size, key = { "feed-${folderFeeds[it].id}" }) { i ->
                        SourceRow(model, Source.Feed(folderFeeds[i].id, folderFeeds[i].title), folderFeeds[i].title,
                            R.drawable.ic_rss, indent = true)
                    }
                }
            }

            // Besides feeds with no folder, this takes feeds whose folderId names no known folder,
            // so they still show at the top level. No feed lands in both this list and a folder's
            // list.
            val rootFeeds = model.feeds
                .filter { it.folderId == null || model.folders.none { f -> f.id == it.folderId } }
                .sortedWith(FeedTitleComparator())
            items(rootFeeds.size, key = { "feed-${rootFeeds[it].id}" }) { i ->
                SourceRow(model, Source.Feed(rootFeeds[i].id, rootFeeds[i].title), rootFeeds[i].title, R.drawable.ic_rss)
            }
        }
    }
}

/**
 * These labels must match the ones passed to the fixed rows in SourcesScreen, so the timeline
 * title agrees with the row that was tapped.
 */
fun Source.title(): String = when (this) {
    Source.AllUnread -> "All unread"
    Source.All -> "All articles"
    Source.Starred -> "Starred"
    is Source.Folder -> name
    is Source.Feed -> title
}

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun TimelineTopBar(model: ReaderModel, source: Source, scroll: TopAppBarScrollBehavior) {
    TopAppBar(
        title = { Text(source.title(), maxLines = 1, overflow = TextOverflow.Ellipsis) },
        navigationIcon = {
            IconButton(onClick = model::back) {
                Icon(painterResource(R.drawable.ic_back), "Back")
            }
        },
        actions = {
            if (source != Source.Starred) {
                IconButton(onClick = model::refresh) {
                    Icon(painterResource(R.drawable.ic_refresh), "Refresh")
                }
                IconButton(onClick = TimelineTopBarMarkAllRead(model)) {
                    Icon(painterResource(R.drawable.ic_done_all), "Mark all as read")
                }
            }
        },
        scrollBehavior = scroll,
    )
}

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun TimelineScreen(model: ReaderModel, padding: PaddingValues) {
    // Until a timeline exists, nothing is drawn.
    val timeline = model.timeline ?: return
    val listState = rememberLazyListState()

    // Load the next page as the user nears the end of the loaded items.
    val nearEnd by remember {
        derivedStateOf {
            val last = listState.layoutInfo.visibleItemsInfo.lastOrNull()?.index ?: 0
            // Fires once the last visible row is within five of the end. With 40 items loaded it
            // turns true when index 35 is on screen. With no items or no layout yet the index
            // falls back to 0, which is at least size - 5, so it starts true.
            last >= timeline.items.size - 5
        }
    }
    // Keyed on the item count as well, so when a page arrives and the user is still near the end
    // the effect runs again. Keyed on nearEnd alone it would stay true and never fire a second
    // time.
    LaunchedEffect(nearEnd, timeline.items.size) { if (nearEnd) model.loadMore() }

    PullToRefreshBox(
        isRefreshing = model.refreshing,
        onRefresh = model::refresh,
        modifier = Modifier.padding(padding).fillMaxSize(),
    ) {
        LazyColumn(modifier = Modifier.fillMaxSize(), state = listState) {
            items(timeline.items.size, key = { timeline.items[it].id }) { i ->
                ItemRow(model, timeline.items[i])
            }
            // The spinner takes the place of the empty message, so "No articles" only shows once
            // loading has finished.
            if (timeline.loading) {
                item { Box(Modifier.fillMaxWidth().padding(16.dp), contentAlignment = Alignment.Center) { CircularProgressIndicator() } }
            } else if (timeline.items.isEmpty()) {
                item {
                    Text("No articles", Modifier.padding(32.dp).fillMaxWidth(),
                        textAlign = TextAlign.Center, color = MaterialTheme.colorScheme.onSurfaceVariant)
                }
            }
        }
    }
}

@Composable
fun SourceRow(
    model: ReaderModel,
    source: Source,
    title: String,
    icon: Int,
    indent: Boolean = false,
    trailing: (@Composable () -> Unit)? = null,
) {
    val unread = model.unreadCount(source)
    ListItem(
        headlineContent = { Text(title, maxLines = 1, overflow = TextOverflow.Ellipsis) },
        leadingContent = {
            Icon(painterResource(icon), contentDescription = null,
                modifier = Modifier.padding(start = if (indent) 24.dp else 0.dp))
        },
        trailingContent = {
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Start) {
                // A zero count is hidden rather than shown as "0".
                if (unread > 0) {
                    Text(unread.toString(), style = MaterialTheme.typography.labelLarge)
                }
                trailing?.invoke()
            }
        },
        modifier = Modifier.clickable { model.open(source) },
    )
}

@Composable
fun ItemRow(model: ReaderModel, item: Item) {
    // Unread articles get the full-strength text colour; read ones are dimmed.
    val bodyColor = if (item.unread) MaterialTheme.colorScheme.onSurface
    else MaterialTheme.colorScheme.onSurfaceVariant

    ListItem(
        overlineContent = {
            val source = listOfNotNull(model.feedTitle(item.feedId), item.pubDate?.let { relative(it) }).joinToString(" · ")
            Text(source, maxLines = 1, overflow = TextOverflow.Ellipsis)
        },
        headlineContent = {
            Text(item.title ?: "(no title)", maxLines = 3, overflow = TextOverflow.Ellipsis,
                color = bodyColor, fontWeight = if (item.unread) FontWeight.SemiBold else FontWeight.Normal)
        },
        supportingContent = {
            Text(excerpt(item.body), maxLines = 2, overflow = TextOverflow.Ellipsis)
        },
        leadingContent = {
            // A fixed-size slot keeps every title aligned whether or not the
            // row has the unread dot.
            Box(Modifier.size(12.dp)) {
                if (item.unread) {
                    Icon(painterResource(R.drawable.ic_unread), "Unread",
                        tint = MaterialTheme.colorScheme.primary)
                }
            }
        },
        trailingContent = if (item.starred) {
            { Icon(painterResource(R.drawable.ic_star), "Starred") }
        } else null,
        colors = ListItemDefaults.colors(),
        modifier = Modifier.clickable { model.openItem(item) },
    )
}

/**
 * The call takes milliseconds, so seconds are multiplied by 1000; 90 seconds becomes 90000. The
 * minimum resolution is one minute.
 */
fun relative(epochSeconds: Long): String =
    DateUtils.getRelativeTimeSpanString(epochSeconds * DateUtils.SECOND_IN_MILLIS, System.currentTimeMillis(), DateUtils.MINUTE_IN_MILLIS).toString()
