/*
 * Shows a dialog asking the user to pick a folder in their vault for the notes. It previews a
 * sample note with frontmatter, a linked title and numbered quote blocks, and hands both buttons'
 * actions to the caller.
 */
package frl.raymond.nijs

import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable

/** Vraagt om een kluis te kiezen voor de notities. */
@Composable
fun VaultDialog(onChoose: () -> Unit, onDismiss: () -> Unit) {
    // Choosing only calls onChoose, and the dialog stays shown until the caller stops composing
    // it. Tapping outside and pressing "Later" both go to onDismiss.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = { TextButton(onClick = onChoose) { Text("Kies kluis…") } },
        dismissButton = { TextButton(onClick = onDismiss) { Text("Later") } },
        title = { Text("Waar moeten de notities naartoe?") },
        text = {
            Text(
                "Kies een map in je Obsidian-kluis. " +
                    "Elk artikel wordt daar een markdown-bestand. Bijvoorbeeld:\n\n" +
                    "---\n" +
                    "auteur:\n" +
                    "  - \"[[Anna Voorbeeld]]\"\n" +
                    "site: https://www.nieuws.example/\n" +
                    "url: https://blog.example/p/voorbeeldartikel\n" +
                    "datum: 2026-01-11\n" +
                    "---\n" +
                    "[Voorbeeldartikel](https://blog.example/p/voorbeeldartikel)\n\n" +
                    "> Een eerste citaat uit het artikel. [↗](https://blog.example/p/voorbeeldartikel) ^nijs-12-1\n\n" +
                    "> Een tweede citaat uit het artikel. [↗](https://blog.example/p/voorbeeldartikel) ^nijs-12-2",
            )
        },
    )
}
