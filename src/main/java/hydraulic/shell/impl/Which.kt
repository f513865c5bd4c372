/*
 * Finds the program names run by a shell snippet and resolves them to executables. Lines are split
 * and interpreted into commands. Leading environment assignments are then stripped, and the first
 * remaining argument is taken as the name. Each name resolves to itself if it is an absolute
 * executable path, otherwise to the first matching PATH entry.
 */
package hydraulic.shell.impl

import hydraulic.shell.Shell
import java.nio.file.Path
import kotlin.io.path.Path
import kotlin.io.path.exists
import kotlin.io.path.isExecutable

fun Shell.findCommands(str: String): List<String> {
    val lines = splitCommandLines(str)
    val commands = interpretRunLines(lines)
    return commands
        .map {
            val args = it.args.toMutableList()
            // A command made only of environment assignments has no arguments left, so it yields
            // null and is filtered out.
            removeEnvVarsFromCommand(args)
            args.firstOrNull()
        }
        .filterNotNull()
}

fun Shell.whichImpl(str: String): List<Path> {
    val commands = findCommands(str)
    return commands
        .map { commandName ->
            val localPath = Path(commandName)
            if (localPath.isAbsolute && localPath.exists() && localPath.isExecutable()) {
                localPath
            } else {
                val pathPaths = PATH.map { it.resolve(commandName) }
                // Names not found anywhere are dropped, so the result can be shorter than the
                // command list.
                pathPaths.firstOrNull { it.exists() && it.isExecutable() }
            }
        }
        .filterNotNull()
}
