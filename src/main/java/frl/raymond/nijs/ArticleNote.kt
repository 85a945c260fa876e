package frl.raymond.nijs

import java.time.Instant
import java.time.ZoneId

/**
 * Vertaalt citaten naar markdown-notities —
 * een notitie per artikel, genummerde citaten eronder.
 */
object ArticleNote {

    /** Auteur (`author`) > bronnaam (`feedTitle`) > domein > leeg. */
    fun author(quote: Quote): String {
        val author = quote.author?.takeIf { it.isNotBlank() }
            ?: quote.feedTitle.ifBlank { domainOf(quote.siteLink ?: quote.url) ?: "" }
        return safeNoteName(author)
    }

    /**
     * Bestandsnaam voor een citaat. Zonder titel wordt het "Article <itemId>".
     * Is de naam al bezet, dan volgt "titel (domein)", of "titel (itemId)"
     * als er geen domein is.
     */
    fun path(quote: Quote, taken: (String) -> Boolean): String {
        val title = safeNoteName(quote.title).ifEmpty { "Article ${quote.itemId}" }
        val first = "nijs/$title.md"
        if (!taken(first)) return first
        val suffix = domainOf(quote.url)?.let(::safeNoteName) ?: "${quote.itemId}"
        return "nijs/$title ($suffix).md"
    }

    /**
     * Is `existing` de notitie van dít artikel? Herkend aan de url, of
     * zonder url aan de hjir-link met `itemId`.
     */
    fun isFor(existing: String, quote: Quote): Boolean {
        val url = quote.url
        return if (url != null) existing.contains(url) else existing.contains("hjir://nijs/item/${quote.itemId}")
    }

    /**
     * Hangt een citaat aan, genummerd na de bestaande citaten van hetzelfde
     * item. Een lege notitie krijgt eerst frontmatter en titel.
     */
    fun append(existing: String, quote: Quote, zone: ZoneId = ZoneId.systemDefault()): String {
        // Numbering continues after this item's existing ids: with ^nijs-12-1 and ^nijs-12-2
        // present, the new quote gets ^nijs-12-3.
        val number = Regex(""" \^nijs-${quote.itemId}-\d+""").findAll(existing).count() + 1
        // trimEnd turns blank quote lines into a bare ">" with no trailing space.
        val block = quote.text.lines().map { "> $it".trimEnd() } +
            "> [↗](${hjirLink(quote.itemId, quote.url)}) ^nijs-${quote.itemId}-$number"

        // Only a blank note gets frontmatter; trimming leaves exactly one blank line before each
        // new block.
        val body = existing.trimEnd().ifEmpty { start(quote, zone) }
        return body + "\n\n" + block.joinToString("\n") + "\n"
    }

    /** Frontmatter met auteur als wikilink, site, url en datum, gevolgd door de titel. */
    private fun start(quote: Quote, zone: ZoneId): String {
        // savedAt is epoch seconds, so near midnight the date depends on zone.
        val saved = Instant.ofEpochSecond(quote.savedAt).atZone(zone).toLocalDate()
        val who = author(quote)

        val meta = buildList {
            add("---")
            // auteur is left out when author, feedTitle and domain are all blank.
            if (who.isNotEmpty()) {
                add("auteur:")
                add("  - \"[[$who]]\"")
            }
            val site = quote.siteLink ?: domainOf(quote.url)?.let { "https://$it/" }
            if (site != null) add("site: $site")
            quote.url?.let { add("url: $it") }
            add("datum: $saved")
            add("---")
        }

        // A ] in the title would end the link text early.
        val heading = quote.url?.let { "[${quote.title.replace("]", ")")}]($it)" } ?: quote.title
        return (meta + heading).joinToString("\n")
    }
}
