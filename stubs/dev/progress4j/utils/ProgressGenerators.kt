// Stand-in for the progress library's stream helper, which can't be had here: only the member this project calls.
package dev.progress4j.utils

import dev.progress4j.api.ProgressReport
import java.io.FilterInputStream
import java.io.InputStream
import java.nio.file.Files
import java.nio.file.Path

object ProgressGenerators {
    fun inputStreamWithProgress(path: Path, tracker: ProgressReport.Tracker, message: String): InputStream {
        val report = ProgressReport.create(message, Files.size(path)).mutableReport()
        return object : FilterInputStream(Files.newInputStream(path)) {
            override fun read(b: ByteArray, off: Int, len: Int): Int = super.read(b, off, len).also { if (it > 0) progress(it) }

            private fun progress(bytes: Int) {
                report.increment(bytes.toLong())
                tracker.report(report)
            }
        }
    }
}
