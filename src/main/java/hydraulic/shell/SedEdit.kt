/*
 * Rewrites a regular file in place, replacing each regex match with the text the block builds from
 * that match. The editor object sets a flag shared with the caller, and the caller returns that
 * flag after writing the file back.
 */
package hydraulic.shell

import java.nio.file.Path
import kotlin.io.path.isRegularFile
import kotlin.io.path.readText
import kotlin.io.path.writeText
import kotlin.jvm.internal.Ref

private class SedEdit(
    private val matched: Ref.BooleanRef,
    private val regex: Regex,
    private val editBlock: (MatchResult) -> String
) :
    (StringBuilder) -> Unit {
    override fun invoke(edit: StringBuilder) {
        matched.element = true
        val replaced = regex.replace(edit, editBlock)
        // The same builder serves as input and output, so it is emptied before the replaced text
        // is appended back.
        edit.clear()
        edit.append(replaced)
    }
}

fun Shell.sed(path: Path, regex: Regex, editBlock: (MatchResult) -> String): Boolean {
    val matched = Ref.BooleanRef()
    // For a path that is not a regular file nothing is read or written, and the flag stays false.
    if (path.isRegularFile()) {
        val text = StringBuilder(path.readText())
        SedEdit(matched, regex, editBlock)(text)
        path.writeText(text)
    }
    return matched.element
}
