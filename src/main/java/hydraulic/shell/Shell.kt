/*
 * Shell keeps the settings that file helpers share (a progress tracker, a symlink-following mode
 * and the directories parsed from PATH) and renders directory listings annotated per file. An
 * Annotator turns one regular file into a text label: a content hash, a short fingerprint or a
 * size/permissions/mtime summary. tree walks a directory depth-first in name order, indenting four
 * spaces per level and suffixing directories with "/". It reads symLinkFollowing for every entry,
 * so changing the mode affects later calls. The xattr pair reads and writes user-namespace
 * extended attributes as strings.
 */
package hydraulic.shell

import dev.progress4j.api.ProgressReport
import hydraulic.shell.impl.hashStreamContents
import hydraulic.utils.hashing.fingerprint
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.attribute.PosixFileAttributes
import java.nio.file.attribute.PosixFilePermissions
import kotlin.io.path.Path
import kotlin.io.path.isDirectory
import kotlin.io.path.isRegularFile
import kotlin.io.path.isSymbolicLink
import kotlin.io.path.readSymbolicLink

/**
 * The default tracker discards every report; extension functions such as downloadImpl send their
 * progress here.
 */
class Shell(val progressTracker: ProgressReport.Tracker = ProgressReport.Tracker { }) {
    enum class SymlinkFollowing { FOLLOW, NEVER_FOLLOW }

    // With FOLLOW, a link to a directory is descended and a link to a file is annotated from the
    // target's contents, because isDirectory and isRegularFile follow links.
    var symLinkFollowing = SymlinkFollowing.FOLLOW

    // Empty segments are dropped and an unset PATH gives an empty list, e.g. "/usr/bin::/bin"
    // becomes [/usr/bin, /bin].
    val PATH: List<Path> = System.getenv("PATH").orEmpty().split(':').filter { it.isNotEmpty() }.map { Path(it) }

    fun interface Annotator {
        fun annotate(path: Path): String
    }

    fun annotateWithHashes(algorithm: String) = Annotator { hashStreamContents(Files.newInputStream(it), algorithm) }

    fun annotateWithFingerprints() = Annotator { fingerprint(it) }

    // Produces "size permissions mtimeMillis", e.g. "5 rw-r--r-- 1234"; reading
    // PosixFileAttributes throws UnsupportedOperationException on non-POSIX file systems.
    fun annotateWithMetadata() = Annotator {
        val attributes = Files.readAttributes(it, PosixFileAttributes::class.java)
        "${attributes.size()} ${PosixFilePermissions.toString(attributes.permissions())} ${attributes.lastModifiedTime().toMillis()}"
    }

    fun tree(path: Path, annotator: Annotator): String {
        val out = StringBuilder()
        fun list(dir: Path, depth: Int) {
            // The listing stream is closed before recursing, and sorting by name makes the output
            // independent of directory order.
            for (entry in Files.list(dir).use { it.toList() }.sortedBy { it.fileName.toString() }) {
                out.append("    ".repeat(depth)).append(entry.fileName)
                // The link check comes first so that under NEVER_FOLLOW a link is printed with its
                // target and never descended or annotated.
                if (symLinkFollowing == SymlinkFollowing.NEVER_FOLLOW && entry.isSymbolicLink()) {
                    out.append(" -> ").append(entry.readSymbolicLink()).append('\n')
                } else if (entry.isDirectory()) {
                    out.append("/\n")
                    list(entry, depth + 1)
                } else {
                    // Other entries, such as sockets or broken links, get only their name.
                    if (entry.isRegularFile()) out.append(' ').append(annotator.annotate(entry))
                    out.append('\n')
                }
            }
        }
        list(path, 0)
        return out.toString()
    }

    // Returns null when the attribute is absent; bytes are decoded with the platform default
    // charset.
    fun xattr(path: Path, name: String): String? = (Files.readAttributes(path, "user:*")[name] as ByteArray?)?.let { String(it) }

    fun xattr(path: Path, name: String, value: String) {
        Files.setAttribute(path, "user:$name", value.toByteArray())
    }
}
