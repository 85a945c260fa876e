/*
 * Renders one feed article as a top bar of actions over a WebView that shows generated HTML.
 * ArticleScreen passes the current Material colors to articleHtml, which uses css and escape to
 * wrap the item's body in a themed page, and hands the result to a QuoteWebView. Star, read-state,
 * back and quote actions go to ReaderModel. Sharing, opening in a browser and tapped links leave
 * the app through intents.
 */
package frl.raymond.nijs

import android.content.Intent
import android.net.Uri
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Language
import androidx.compose.material.icons.filled.Share
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.viewinterop.AndroidView

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ArticleTopBar(model: ReaderModel, item: Item) {
    val context = LocalContext.current
    TopAppBar(
        title = {},
        navigationIcon = {
            IconButton(onClick = remember(model) { { model.back() } }) {
                Icon(Icons.AutoMirrored.Filled.ArrowBack, "Back")
            }
        },
        actions = {
            IconButton(onClick = remember(model, item) { { model.toggleStar(item) } }) {
                // The icon and its content description both follow item.starred, so they update
                // together after toggleStar recomposes with a new item.
                Icon(
                    painterResource(if (item.starred) R.drawable.ic_star else R.drawable.ic_star_outline),
                    if (item.starred) "Unstar" else "Star",
                )
            }
            IconButton(onClick = remember(model, item) { { model.setRead(item, item.unread) } }) {
                Icon(
                    painterResource(R.drawable.ic_unread),
                    if (item.unread) "Mark as read" else "Mark as unread",
                    tint = if (item.unread) MaterialTheme.colorScheme.primary
                    else MaterialTheme.colorScheme.outline,
                )
            }
            val url = item.url
            if (url != null) {
                // The share and browser buttons appear only when the item has a URL, so neither
                // intent is ever built with a null link.
                IconButton(
                    onClick = remember(item, url, context) {
                        {
                            val share = Intent(Intent.ACTION_SEND)
                                .setType("text/plain")
                                .putExtra(Intent.EXTRA_SUBJECT, item.title)
                                .putExtra(Intent.EXTRA_TEXT, url)
                            // A null chooser title lets the system use its default heading.
                            context.startActivity(Intent.createChooser(share, null))
                        }
                    },
                ) { Icon(Icons.Default.Share, "Share") }
                IconButton(
                    onClick = remember(context, url) {
                        { context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url))) }
                    },
                ) { Icon(Icons.Default.Language, "Open in browser") }
            }
        },
    )
}

@Composable
fun ArticleScreen(model: ReaderModel, item: Item, padding: PaddingValues) {
    val colors = MaterialTheme.colorScheme
    val feed = model.feedTitle(item.feedId)
    // The page is rebuilt only when the item id, the color scheme or the feed title changes, not
    // on every recomposition.
    val html = remember(item.id, colors, feed) {
        articleHtml(
            item = item,
            feed = feed,
            text = colors.onSurface,
            muted = colors.onSurfaceVariant,
            link = colors.primary,
            quote = colors.surfaceVariant,
            background = colors.surface,
        )
    }
    // The factory runs once per view, so update reassigns onQuote on each pass to keep the quote
    // callback pointing at the current model and item.
    AndroidView<QuoteWebView>(
        modifier = Modifier.padding(padding).fillMaxSize(),
        factory = remember(model, item) {
            { context ->
                QuoteWebView(context) { model.quote(item.id, it) }.apply {
                    webViewClient = object : WebViewClient() {
                        override fun shouldOverrideUrlLoading(
                            view: WebView,
                            request: WebResourceRequest,
                        ): Boolean {
                            // Every link navigation inside the page goes to whichever app handles
                            // ACTION_VIEW for that URL.
                            context.startActivity(Intent(Intent.ACTION_VIEW, request.url))
                            // Returning true stops the WebView from loading the URL itself.
                            return true
                        }
                    }
                }
            }
        },
        update = { web ->
            web.onQuote = { model.quote(item.id, it) }
            if (web.tag != html.hashCode()) {
                // The tag stores the hash of the last loaded HTML, so an unchanged page is not
                // reloaded, which would also reset the scroll position.
                web.tag = html.hashCode()
                // The view's own background is set to the page color so that it matches the page
                // while the HTML loads.
                web.setBackgroundColor(colors.surface.toArgb())
                // Using the item URL as the base URL lets relative links and images in the body
                // resolve against the article's site.
                web.loadDataWithBaseURL(item.url, html, "text/html", "utf-8", null)
            }
        },
    )
}

/**
 * The alpha byte is masked off, so an ARGB of 0xFF336699 becomes "#336699".
 */
private fun css(color: Color): String =
    "#%06X".format(color.toArgb() and 0xFFFFFF)

/**
 * The ampersand is replaced first, so the entities added for the angle brackets are not escaped a
 * second time.
 */
private fun escape(s: String): String =
    s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")

// A minimal reading stylesheet around the feed's HTML; the CSP blocks scripts and plugins.
fun articleHtml(
    item: Item,
    feed: String,
    text: Color,
    muted: Color,
    link: Color,
    quote: Color,
    background: Color,
): String {
    // Blank or missing parts are dropped, and an author equal to the feed title is dropped too.
    // Feed "Blog" with author " blog " and a date gives "Blog · " plus the relative date.
    val byline = listOfNotNull(
        feed.ifBlank { null },
        item.author?.trim()?.takeIf { it.isNotEmpty() && !it.equals(feed.trim(), ignoreCase = true) },
        item.pubDate?.let(::relative),
    ).joinToString(" · ") { escape(it) }
    // The item body is inserted as raw HTML, while only the title and the byline pass through
    // escape.
    return """
        <!doctype html><html><head><meta name="viewport" content="width=device-width, initial-scale=1">
        <meta http-equiv="Content-Security-Policy" content="script-src 'none'; object-src 'none'">
        <style>
          body { margin: 0; padding: 8px 20px 96px; background: ${css(background)}; color: ${css(text)};
                 font: 18px/1.6 sans-serif; overflow-wrap: break-word; }
          h1 { font-size: 26px; line-height: 1.25; margin: 8px 0 4px; }
          .meta { color: ${css(muted)}; font-size: 14px; margin-bottom: 24px; }
          a { color: ${css(link)}; }
          img, video, iframe { max-width: 100%; height: auto; }
          pre { overflow-x: auto; }
          blockquote { margin: 16px 0; padding: 4px 16px; background: ${css(quote)}; border-left: 4px solid ${css(link)}; }
        </style></head><body>
        <h1>${escape(item.title.orEmpty())}</h1>
        <div class="meta">$byline</div>
        ${item.body.orEmpty()}
        </body></html>
    """.trimIndent()
}
