/*
 * A WebView with JavaScript enabled that adds a Highlight item to every action mode menu it
 * starts. Both startActionMode overloads wrap the given callback in HighlightCallback, which
 * forwards all other calls to it. Tapping Highlight reads the page selection through JavaScript,
 * decodes and trims it, passes non-empty text to onQuote and closes the menu.
 */
package frl.raymond.nijs

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Rect
import android.view.ActionMode
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.webkit.WebView
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.json.Json

@SuppressLint("SetJavaScriptEnabled")
class QuoteWebView(context: Context, var onQuote: (String) -> Unit) : WebView(context) {

    init {
        // Script must run in the page for the evaluateJavascript call that reads the selection.
        settings.javaScriptEnabled = true
    }

    override fun startActionMode(callback: ActionMode.Callback, type: Int): ActionMode? =
        super.startActionMode(HighlightCallback(callback), type)

    override fun startActionMode(callback: ActionMode.Callback): ActionMode? =
        super.startActionMode(HighlightCallback(callback))

    private inner class HighlightCallback(
        private val wrapped: ActionMode.Callback,
    ) : ActionMode.Callback2() {

        override fun onCreateActionMode(mode: ActionMode, menu: Menu): Boolean {
            val created = wrapped.onCreateActionMode(mode, menu)
            menu.add(Menu.NONE, HIGHLIGHT, Menu.NONE, "Highlight")
            return created
        }

        override fun onPrepareActionMode(mode: ActionMode, menu: Menu): Boolean =
            wrapped.onPrepareActionMode(mode, menu)

        override fun onActionItemClicked(mode: ActionMode, item: MenuItem): Boolean {
            if (item.itemId != HIGHLIGHT) return wrapped.onActionItemClicked(mode, item)
            // The result arrives later as a JSON string literal, so "\" hi \"" decodes to " hi "
            // and trims to "hi"; null or undecodable results become null.
            this@QuoteWebView.evaluateJavascript("window.getSelection().toString()") { raw ->
                val text = raw
                    ?.let { runCatching { Json.decodeFromString<String>(it) }.getOrNull() }
                    ?.trim()
                if (!text.isNullOrEmpty()) onQuote(text)
                mode.finish()
            }
            // Returning true means the wrapped callback never handles a Highlight tap.
            return true
        }

        override fun onDestroyActionMode(mode: ActionMode) {
            wrapped.onDestroyActionMode(mode)
        }

        override fun onGetContentRect(mode: ActionMode, view: View, outRect: Rect) {
            // Lets a Callback2 wrapped callback position the floating menu; otherwise the default
            // rect is used.
            val callback2 = wrapped as? ActionMode.Callback2
            if (callback2 != null) callback2.onGetContentRect(mode, view, outRect)
            else super.onGetContentRect(mode, view, outRect)
        }
    }

    private companion object { const val HIGHLIGHT = 0x4E494A53 }
}
