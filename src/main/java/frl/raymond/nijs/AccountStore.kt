package frl.raymond.nijs

import android.content.Context
import android.content.SharedPreferences
import kotlinx.serialization.json.Json

/**
 * Bewaart het account als JSON in SharedPreferences, zonder versleuteling.
 * Een onleesbare opgeslagen waarde geldt bij het laden als geen account.
 */
class AccountStore(context: Context) {

    private val prefs: SharedPreferences =
        context.getSharedPreferences("account", Context.MODE_PRIVATE)

    fun load(): Account? {
        val raw = prefs.getString(KEY, null) ?: return null
        // Corrupt or schema-mismatched JSON yields null instead of throwing, the same as no stored
        // account.
        return runCatching { Json.decodeFromString(Account.serializer(), raw) }.getOrNull()
    }

    fun save(account: Account) {
        // apply() writes to disk asynchronously; a load straight after already sees the new value.
        prefs.edit()
            .putString(KEY, Json.encodeToString(Account.serializer(), account))
            .apply()
    }

    fun clear() {
        prefs.edit().remove(KEY).apply()
    }

    private companion object {
        const val KEY = "account"
    }
}
