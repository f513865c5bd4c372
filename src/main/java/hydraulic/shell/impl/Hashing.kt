/*
 * Computes a hex digest or fingerprint for a file or a directory tree. A regular file is streamed
 * through a digest with progress reporting or fingerprinted directly. The result can be cached in
 * an extended attribute tagged with the file's modification time. A directory is first rendered as
 * an annotated tree listing without following symlinks, and that text is then digested.
 */
package hydraulic.shell.impl

import dev.progress4j.utils.ProgressGenerators
import hydraulic.kotlin.utils.text.toHexString
import hydraulic.shell.Shell
import hydraulic.utils.hashing.fingerprint
import java.io.InputStream
import java.nio.file.Files
import java.nio.file.Path
import java.security.DigestInputStream
import java.security.MessageDigest
import kotlin.io.path.isRegularFile

fun Shell.hashImpl(algorithm: String, path: Path, cache: Boolean = false): String {
    // Aliases map to JCA names, so "sha2" becomes "SHA-256"; any other name goes unchanged to
    // MessageDigest.getInstance.
    val algo = when (algorithm.lowercase()) {
        "sha2", "sha256" -> "SHA-256"
        "sha1" -> "SHA-1"
        else -> algorithm
    }

    return if (path.isRegularFile()) {
        if (cache) {
            val cachedHash = tryReadHashCache(algo, path)
            if (cachedHash != null) return cachedHash
        }

        val hash = run {
            if (algo == "fingerprint") {
                fingerprint(path)
            } else if (algo == "fingerprint-metadata") {
                val name = path.fileName.toString()
                val metadataAnnotation = annotateWithMetadata().annotate(path)
                fingerprint("$name/$metadataAnnotation")
            } else {
                hashStreamContents(
                    ProgressGenerators.inputStreamWithProgress(path, progressTracker, "Hashing ${path.fileName}"),
                    algo
                )
            }
        }

        // A metadata fingerprint is never written to the cache, though a cached value is still
        // read when caching is on.
        if (cache && algo != "fingerprint-metadata") {
            cacheHash(algo, path, hash)
        }

        hash
    } else {
        val annotator = if (algo == "fingerprint-metadata") {
            annotateWithMetadata()
        } else if (algo == "fingerprint") {
            annotateWithFingerprints()
        } else {
            annotateWithHashes(algo)
        }

        // Symlink following is forced off during the tree walk and restored in the finally block,
        // even if the walk throws.
        val original = symLinkFollowing
        try {
            symLinkFollowing = Shell.SymlinkFollowing.NEVER_FOLLOW
            // Line endings are normalised so the same tree gives the same digest whatever line
            // separator the listing uses.
            val hash = tree(path, annotator = annotator).replace("\r\n", "\n")

            if (algo == "fingerprint" || algo == "fingerprint-metadata") {
                fingerprint(hash)
            } else {
                val messageDigest = MessageDigest.getInstance(algo)
                messageDigest.digest(hash.toByteArray()).toHexString()
            }
        } finally {
            symLinkFollowing = original
        }
    }
}

private fun Shell.tryReadHashCache(algorithm: String, path: Path): String? {
    try {
        // The cached value is stored as "<mtime>:<hash>".
        val xattr = xattr(path, algorithm.lowercase()) ?: return null
        // A value with fewer than two parts, or a non-numeric mtime, throws, and the catch below
        // turns that into a cache miss.
        val (mtime, hash) = xattr.split(':')
        val expectedMTime = Files.getLastModifiedTime(path).toMillis()
        // For example, "1700:abc" is returned as "abc" only if the file's mtime is still 1700 ms;
        // any other mtime counts as stale.
        return if (expectedMTime == mtime.toLong()) {
            hash
        } else null
    } catch (e: Exception) {
        return null
    }
}

private fun Shell.cacheHash(algorithm: String, path: Path, hash: String) {
    try {
        val mtime = Files.getLastModifiedTime(path).toMillis().toString()
        xattr(path, algorithm.lowercase(), "$mtime:$hash")
    } catch (e: Exception) {
        // ignore
    }
}

fun hashStreamContents(stream: InputStream, algorithm: String): String {
    // Every byte read through this wrapper updates the digest, so the loop below only has to drain
    // the stream.
    val inputStream = DigestInputStream(stream, MessageDigest.getInstance(algorithm))
    val buffer = ByteArray(1024 * 1024)
    inputStream.use {
        while (it.read(buffer) != -1) {
            // keep reading the whole file
        }
    }

    return inputStream.messageDigest.digest().toHexString()
}
