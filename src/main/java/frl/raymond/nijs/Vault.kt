/*
 * Reads and writes text files inside one user-chosen document tree through the Storage Access
 * Framework. choose stores the tree and its persistent grant. read and write then resolve
 * slash-separated paths from that root, and write creates missing folders and the file.
 */
package frl.raymond.nijs

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.DocumentsContract
import androidx.documentfile.provider.DocumentFile
import java.io.IOException

class Vault(private val context: Context) {
    private val prefs = context.getSharedPreferences("vault", Context.MODE_PRIVATE)

    val tree: Uri?
        get() = prefs.getString(KEY_TREE, null)?.let { Uri.parse(it) }

    /**
     * Takes the grant first, so a refused grant throws before the URI is saved.
     */
    fun choose(tree: Uri) {
        context.contentResolver.takePersistableUriPermission(
            tree,
            Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION
        )
        prefs.edit().putString(KEY_TREE, tree.toString()).apply()
    }

    /**
     * Returns null when any path part is missing, but throws when the file exists and cannot be
     * opened.
     */
    fun read(path: String): String? {
        val file = find(path) ?: return null
        return context.contentResolver.openInputStream(file.uri)?.use {
            it.readBytes().decodeToString()
        } ?: throw IOException("Can't read $path")
    }

    fun write(path: String, text: String) {
        val file = find(path) ?: create(path)
        // Mode "wt" truncates, so shorter text leaves no old bytes behind.
        context.contentResolver.openOutputStream(file.uri, "wt")?.use {
            it.write(text.toByteArray())
        } ?: throw IOException("Can't write $path")
    }

    private fun root(): DocumentFile =
        tree?.let { DocumentFile.fromTreeUri(context, it) }
            ?: throw IOException("No vault chosen")

    /**
     * For "a/b.md" it looks up a under the root, then b.md under a; one missing part makes the
     * result null.
     */
    private fun find(path: String): DocumentFile? {
        var file: DocumentFile? = root()
        for (part in path.split('/')) file = file?.findFile(part)
        return file
    }

    private fun create(path: String): DocumentFile {
        var dir = root()
        val parts = path.split('/')
        for (part in parts.dropLast(1)) {
            dir = dir.findFile(part) ?: dir.createDirectory(part)
                ?: throw IOException("Can't create folder $part")
        }
        return dir.createFile("application/octet-stream", parts.last())
            ?: throw IOException("Can't create $path")
    }

    companion object {
        private const val KEY_TREE = "tree"
        val PICKER_START: Uri = DocumentsContract.buildDocumentUri(
            "com.android.externalstorage.documents",
            "primary:Documents/Obsidian"
        )
    }
}
