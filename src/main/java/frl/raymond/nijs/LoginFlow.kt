package frl.raymond.nijs

import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json

/**
 * The Nextcloud **Login Flow v2** protocol.
 *
 * The flow is three steps:
 *  1. `POST /index.php/login/v2` opens a login session and returns a one-time
 *     `token` + `endpoint`, plus the `login` URL the user must visit.
 *  2. The user signs in at `login`. `POST endpoint` is then called periodically;
 *     it returns 404 until approval, then 200 with the account.
 *  3. The account's credentials authenticate later calls (Basic auth).
 */
object LoginFlow {

    /** Returned by step 1 — everything needed to drive the rest of the flow. */
    @Serializable
    data class Start(val poll: Poll, val login: String)

    @Serializable
    data class Poll(val token: String, val endpoint: String)

    private val json = Json { ignoreUnknownKeys = true }

    /** Parse the step 1 response body. */
    fun parseStart(body: String): Start = json.decodeFromString(Start.serializer(), body)

    /** Parse the step 2 response body once the login is approved. */
    fun parseAccount(body: String): Account = json.decodeFromString(Account.serializer(), body)

    /**
     * Trim the server URL and prefix `https://` when no scheme is given.
     */
    fun normalise(server: String): String {
        val trimmed = server.trim().trimEnd('/')
        return if (trimmed.startsWith("http://") || trimmed.startsWith("https://")) {
            trimmed
        } else {
            "https://$trimmed"
        }
    }

    /**
     * Step 1: open a login session.
     *
     * A small network call, so it belongs off the main thread; it blocks until
     * the server answers.
     */
    fun start(server: String): Start {
        val base = normalise(server)
        return parseStart(post("$base/index.php/login/v2", body = ""))
    }

    /**
     * Step 2: poll for completion.
     *
     * @return null while the user hasn't approved yet (HTTP 404), the resulting
     *   [Account] once they have (HTTP 200). Any other status is an error.
     */
    fun poll(poll: Poll): Account? {
        val connection = open(poll.endpoint, body = "token=" + URLEncoder.encode(poll.token, "UTF-8"))
        return try {
            when (val code = connection.responseCode) {
                HttpURLConnection.HTTP_OK -> parseAccount(connection.inputStream.bufferedReader().readText())
                HttpURLConnection.HTTP_NOT_FOUND -> null
                else -> throw IOException("Login poll: HTTP $code")
            }
        } finally {
            connection.disconnect()
        }
    }

    /**
     * Ask the server to revoke an account's app password, authenticating with
     * that account's own credentials. The response status is not checked.
     *
     * A small network call that blocks, so it belongs off the main thread.
     */
    fun revoke(account: Account) {
        val url = URL(account.server.trimEnd('/') + "/ocs/v2.php/core/apppassword")
        val connection = url.openConnection() as HttpURLConnection
        try {
            connection.requestMethod = "DELETE"
            connection.setRequestProperty("OCS-APIRequest", "true")
            connection.setRequestProperty("Authorization", basicAuth(account))
            connection.responseCode
        } finally {
            connection.disconnect()
        }
    }

    private fun post(url: String, body: String): String {
        val connection = open(url, body)
        return try {
            when (val code = connection.responseCode) {
                HttpURLConnection.HTTP_OK -> connection.inputStream.bufferedReader().readText()
                else -> throw IOException("Login flow: HTTP $code")
            }
        } finally {
            connection.disconnect()
        }
    }

    private fun open(url: String, body: String): HttpURLConnection =
        (URL(url).openConnection() as HttpURLConnection).apply {
            requestMethod = "POST"
            setRequestProperty("User-Agent", "Nijs (Android)")
            setRequestProperty("Content-Type", "application/x-www-form-urlencoded")
            doOutput = true
            outputStream.use { it.write(body.toByteArray(Charsets.UTF_8)) }
        }
}
