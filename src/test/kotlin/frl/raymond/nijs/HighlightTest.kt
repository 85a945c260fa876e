/*
 * Runs highlighting end to end: an article is opened, a passage is selected through the web view's
 * floating action mode, and the quote must land in a Markdown note under nijs/ in a folder picked
 * with the document-tree picker. The registered documents provider owns the folder where the note
 * file is read back. The first test checks the frontmatter, the title link and the numbered block
 * ids. The second test picks Later, restarts the app and checks that the queued quote is written
 * once a vault is chosen.
 */
package frl.raymond.nijs

import android.app.Activity
import android.content.Intent
import android.view.ActionMode
import android.view.Menu
import android.view.MenuItem
import java.io.File
import kotlinx.serialization.json.Json
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import stubs.StandInDocumentsProvider

/** Job 10: highlighted passages go to a note in the vault. */
@Config(shadows = [StandInDocumentsProvider.Query::class])
class HighlightTest : AppTest() {
    private val documents = StandInDocumentsProvider.register()
    private val item = server.addItem(server.addFeed("Planet", link = "https://planet.example/"), "Tom: a/b",
        url = "https://blog.example/p/1", author = "Ann", pubDate = 1_700_000_000)
    /**
     * The colon and slash are dropped from the title in the file name, so "Tom: a/b" becomes "Tom
     * a b".
     */
    private val note get() = File(documents.folder, "nijs/Tom a b.md")

    private fun openArticle() {
        saveAccount()
        launch()
        tap("Planet")
        tap("Tom: a/b")
    }

    /** Selects [text] in the article and taps "Highlight" in the selection toolbar. */
    private fun highlight(text: String) {
        val web = webView()
        val selection = object : ActionMode.Callback {
            override fun onCreateActionMode(mode: ActionMode, menu: Menu) = true
            override fun onPrepareActionMode(mode: ActionMode, menu: Menu) = false
            override fun onActionItemClicked(mode: ActionMode, item: MenuItem) = false
            override fun onDestroyActionMode(mode: ActionMode) {}
        }
        // A floating action mode on the web view gives the selection menu, which must hold exactly
        // one Highlight item.
        val mode = web.startActionMode(selection, ActionMode.TYPE_FLOATING)!!
        val item = (0 until mode.menu.size()).map { mode.menu.getItem(it) }.single { it.title == "Highlight" }
        mode.menu.performIdentifierAction(item.itemId, 0)
        // Highlight asks the page for its selection; the test answers the callback with a
        // JSON-encoded string, in the form evaluateJavascript returns.
        assertEquals("window.getSelection().toString()", shadowOf(web).lastEvaluatedJavascript)
        shadowOf(web).lastEvaluatedJavascriptCallback.onReceiveValue(Json.encodeToString(text))
    }

    private fun chooseVault() {
        tap("Kies kluis…")
        val picker = shadowOf(activity).nextStartedActivityForResult
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, picker.intent.action)
        // Answers the tree picker as if the user chose the provider's tree.
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, Intent().setData(StandInDocumentsProvider.tree))
    }

    @Test fun passagesAreNumberedInTheArticlesNote() {
        openArticle()
        // Outer spaces are trimmed, and the blank line becomes a bare ">" line in the quote.
        highlight(" First passage\n\nsecond line ")
        waitFor("Waar moeten de notities naartoe?")
        chooseVault()
        // The first quote waits on the vault question and is written once a vault is chosen.
        waitFor("Quote added to Tom a b")
        highlight("Another")
        // The second quote goes straight to the chosen vault and gets block id suffix 2.
        waitUntil { note.exists() && note.readText().contains("^nijs-$item-2") }
        val link = hjirLink(item, "https://blog.example/p/1")
        assertEquals(
            """
            ---
            auteur:
              - "[[Ann]]"
            site: https://planet.example/
            url: https://blog.example/p/1
            datum: ${java.time.LocalDate.now()}
            ---
            [Tom: a/b](https://blog.example/p/1)

            > First passage
            >
            > second line
            > [↗]($link) ^nijs-$item-1

            > Another
            > [↗]($link) ^nijs-$item-2

            """.trimIndent(),
            note.readText(),
        )
    }

    @Test fun laterKeepsTheQuoteUntilAVaultIsChosenAtTheNextStart() {
        openArticle()
        highlight("Kept")
        tap("Later")
        waitFor("Quote kept; it goes to Obsidian once a vault is chosen")
        // Later keeps the quote in QuoteQueue and writes no note yet.
        assertEquals(listOf("Kept"), QuoteQueue(app).all().map { it.text })
        assertTrue(!note.exists())

        // After a restart, choosing a vault empties the queue into the note.
        restart()
        chooseVault()
        waitUntil { QuoteQueue(app).all().isEmpty() }
        assertTrue(note.readText().contains("> Kept\n"))
    }
}
