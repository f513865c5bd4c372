/*
 * Exercises Shell and its helpers against a JUnit temp directory and a local HTTP server, checking
 * results and the progress reports the shell emits. Every test shares one tracker that appends to
 * a list, so assertions read the latest or first matching report. Hash tests cover algorithm
 * aliases, xattr caching keyed by mtime, permission-sensitive fingerprints and tree hashing past
 * symlinks.
 */
package hydraulic.shell

import com.sun.net.httpserver.HttpServer
import dev.progress4j.api.ProgressReport
import hydraulic.shell.impl.*
import org.junit.jupiter.api.io.TempDir
import java.io.IOException
import java.net.InetSocketAddress
import java.net.URI
import java.nio.file.*
import java.nio.file.attribute.*
import kotlin.io.path.*
import kotlin.test.*

class ShellTest {
    private val reports = mutableListOf<ProgressReport>()
    private val shell = Shell { reports += it }

    @TempDir
    lateinit var dir: Path

    // Every test reuses the file "a", so a later call overwrites earlier text.
    private fun file(text: String) = (dir / "a").apply { writeText(text) }

    @Test
    fun hashesFileWithProgress() {
        val file = file("hello")
        assertEquals("2cf24dba5fb0a30e26e83b2ac5b9e29e1b161e5c1fa7425e73043362938b9824", shell.hashImpl("sha2", file))
        // Five bytes of "hello" read means the last report shows 5 completed.
        assertEquals(5, reports.last().completed)
        assertEquals(shell.hashImpl("SHA-1", file), shell.hashImpl("sha1", file))
        assertFailsWith<NoSuchFileException> { shell.hashImpl("MD5", dir / "missing") }
    }

    @Test
    fun cachesHashUntilMtimeChanges() {
        val file = file("hello")
        val hash = shell.hashImpl("sha256", file, cache = true)
        val mtime = file.getLastModifiedTime().toMillis()
        // The cache entry has the form "mtime:hash"; the next step plants a fake value with the
        // same mtime to prove it is read back without rehashing.
        assertEquals("$mtime:$hash", shell.xattr(file, "sha-256"))
        shell.xattr(file, "sha-256", "$mtime:stored")
        assertEquals("stored", shell.hashImpl("sha256", file, cache = true))
        file.setLastModifiedTime(FileTime.fromMillis(mtime + 1000))
        // Moving mtime by 1000 ms makes the stored entry stale, so the real hash returns.
        assertEquals(hash, shell.hashImpl("sha256", file, cache = true))
    }

    @Test
    fun metadataFingerprintSeesPermissions() {
        val file = file("hello")
        val fingerprint = shell.hashImpl("fingerprint", file)
        val metadata = shell.hashImpl("fingerprint-metadata", file)
        // Only permissions change, so the content fingerprint must stay equal while the metadata
        // variant differs.
        file.setPosixFilePermissions(PosixFilePermissions.fromString("rwx------"))
        assertEquals(fingerprint, shell.hashImpl("fingerprint", file))
        assertNotEquals(metadata, shell.hashImpl("fingerprint-metadata", file))
    }

    @Test
    fun hashesTreeWithoutFollowingSymlinks() {
        val tree = (dir / "tree").createDirectories()
        val inside = (tree / "sub").createDirectory().resolve("b").apply { writeText("hello") }
        (tree / "link").createSymbolicLinkPointingTo(file("x"))
        val hashes = { listOf("sha256", "fingerprint", "fingerprint-metadata").map { shell.hashImpl(it, tree) } }
        val before = hashes()
        file("changed")
        assertEquals(before, hashes())
        inside.writeText("hello!")
        hashes().zip(before).forEach { (after, old) -> assertNotEquals(old, after) }
        assertEquals(Shell.SymlinkFollowing.FOLLOW, shell.symLinkFollowing)
    }

    @Test
    fun findsCommands() {
        // Covers a comment line, leading assignments, a backslash continuation and separators
        // inside quotes, which must not split "a;b|c".
        val script = "# comment\nA=1 B=\"x y\" make \\\n  all || echo 'a;b|c' | grep x"
        assertEquals(listOf("make", "echo", "grep"), shell.findCommands(script))
        // The missing command is expected to be dropped rather than cause a failure.
        assertEquals(listOf("sh", "ls"), shell.whichImpl("FOO=1 sh -c 'a b' && ls; no-such-command").map { it.name })
    }

    @Test
    fun sedRewritesFile() {
        val file = file("a1 b2")
        assertTrue(shell.sed(file, Regex("\\d")) { "<${it.value}>" })
        assertEquals("a<1> b<2>", file.readText())
        // A missing file yields false instead of an exception.
        assertFalse(shell.sed(dir / "missing", Regex("x")) { "" })
    }

    @Test
    fun downloadRetriesThenGivesUp() {
        // Responses are 503, then 200, then 404 for every later request, since the last status is
        // never removed.
        val statuses = mutableListOf(503, 200, 404)
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        server.createContext("/") {
            it.sendResponseHeaders(if (statuses.size > 1) statuses.removeFirst() else statuses[0], 4)
            it.responseBody.use { body -> body.write("body".toByteArray()) }
        }
        server.start()
        val url = URI("http://127.0.0.1:${server.address.port}/")
        try {
            shell.downloadImpl(url, dir / "out")
            assertEquals("body", (dir / "out").readText())
            // The first download retries once after 503, then saves "body"; the second gets 404
            // with one attempt and throws.
            assertEquals(503, reports.filterIsInstance<WaitingForRetryProgress>().first().statusCode)
            assertContains(assertFailsWith<IOException> { shell.downloadImpl(url, dir / "out", attempts = 1) }.message!!, "404")
        } finally {
            server.stop(0)
        }
    }
}
