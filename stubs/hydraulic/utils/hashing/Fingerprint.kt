// Stand-in for the maker's unpublished hashing utilities: a short hex digest, only the members this project calls.
package hydraulic.utils.hashing

import hydraulic.kotlin.utils.text.toHexString
import java.nio.file.Files
import java.nio.file.Path
import java.security.MessageDigest

fun fingerprint(path: Path): String = fingerprint(Files.readAllBytes(path))

fun fingerprint(string: String): String = fingerprint(string.toByteArray())

private fun fingerprint(bytes: ByteArray): String = MessageDigest.getInstance("SHA-256").digest(bytes).copyOf(16).toHexString()
