/*
 * Downloads a URL to a file, treating only HTTP 200 as success and retrying other statuses and
 * IOExceptions, with a progress-reported wait between attempts.
 */
package hydraulic.shell.impl

import hydraulic.shell.Shell
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URI
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardCopyOption

fun Shell.downloadImpl(url: URI, to: Path, attempts: Int = 3) {
    var statusCode: Int? = null
    for (attempt in 1..attempts) {
        try {
            val connection = url.toURL().openConnection() as HttpURLConnection
            statusCode = connection.responseCode
            if (statusCode == 200) {
                connection.inputStream.use { Files.copy(it, to, StandardCopyOption.REPLACE_EXISTING) }
                return
            }
            connection.disconnect()
        } catch (e: IOException) {
            // Cleared so the final message never shows a stale status after an I/O failure.
            statusCode = null
        }
        // No wait follows the last attempt; with attempts = 1 it fails at once, and with attempts
        // ≤ 0 it throws without a status.
        if (attempt < attempts) WaitingForRetryProgress(attempt, statusCode).doWait(progressTracker)
    }
    throw IOException("Download of $url failed${if (statusCode != null) " [HTTP $statusCode]" else ""}")
}
