/*
 * Turns shell script text into argument lists: split into commands, then tokenise each one, then
 * optionally drop leading VAR=value assignments.
 */
package hydraulic.shell.impl

class RunCommand(val args: List<String>)

/**
 * The lookahead accepts an operator only if the rest of the line has balanced quotes, so in "echo
 * 'a;b' ; ls" only the second ";" splits.
 */
private val separator = Regex("""(?:&&|\|\||[|;])(?=(?:[^'"]*(?:'[^']*'|"[^"]*"))*[^'"]*$)""")
private val word = Regex("""(?:[^\s'"]+|'[^']*'|"[^"]*")+""")
private val quoted = Regex("""'([^']*)'|"([^"]*)"""")
private val envVar = Regex("""[A-Za-z_][A-Za-z0-9_]*=.*""")

/**
 * Continuations are joined first so a command spanning lines stays whole.
 */
fun splitCommandLines(str: String): List<String> = str.replace("\\\n", " ").lines()
    .filterNot { it.trim().startsWith("#") }
    .flatMap { it.split(separator) }
    .map { it.trim() }
    .filter { it.isNotEmpty() }

fun interpretRunLines(lines: List<String>): List<RunCommand> = lines.map { line ->
    RunCommand(word.findAll(line).map { it.value.replace(quoted, "$1$2") }.toList())
}

fun removeEnvVarsFromCommand(args: MutableList<String>) {
    // Stops at the first non-assignment, e.g. [A=1, B=x y, make] becomes [make].
    while (args.isNotEmpty() && envVar.matches(args.first())) args.removeAt(0)
}
