package frl.raymond.nijs

import java.io.IOException

/** Thrown when the server answers but the News application is absent. */
class NewsNotInstalled : IOException("Nextcloud News is not installed on this server")
