package hydraulic.shell

import kotlin.jvm.internal.Ref
import kotlin.text.MatchResult
import kotlin.text.Regex

private class SedEdit(
    private val matched: Ref.BooleanRef,
    private val regex: Regex,
    private val editBlock: (MatchResult) -> String
) :
    (StringBuilder) -> Unit {
    override fun invoke(edit: StringBuilder) {
        // Set before replacing, so any invocation counts as matched even if the regex finds
        // nothing.
        matched.element = true
        val replaced = regex.replace(edit, editBlock)
        edit.clear()
        edit.append(replaced)
    }
}
