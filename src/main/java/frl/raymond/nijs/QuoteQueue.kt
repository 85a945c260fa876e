package frl.raymond.nijs

import android.content.Context
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

class QuoteQueue(context: Context) {

    private val prefs = context.getSharedPreferences("quotes", Context.MODE_PRIVATE)

    /**
     * Missing or undecodable data reads as an empty list, so the next add or remove overwrites
     * what was stored.
     */
    @Synchronized fun all(): List<Quote> =
        prefs.getString(KEY, null)
            ?.let { runCatching { Json.decodeFromString<List<Quote>>(it) }.getOrNull() }
            ?: emptyList()

    /** True when the queue with the quote added was written. */
    @Synchronized fun add(quote: Quote): Boolean = save(all() + quote)

    /** True when the queue without the quote was written. */
    @Synchronized fun remove(quote: Quote): Boolean = save(all() - quote)

    /**
     * commit() writes synchronously and returns whether the write succeeded, which add and remove
     * pass on.
     */
    private fun save(quotes: List<Quote>): Boolean =
        prefs.edit().putString(KEY, Json.encodeToString(quotes)).commit()

    private companion object { const val KEY = "pending" }
}
