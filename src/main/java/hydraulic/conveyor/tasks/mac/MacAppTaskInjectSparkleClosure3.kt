/*
 * Lazily builds the info message for an executable that is left without libconveyor, naming both
 * skip reasons in its text.
 */
package hydraulic.conveyor.tasks.mac

import java.nio.file.Path

internal class MacAppTaskInjectSparkleClosure3(private val exe: Path) : () -> String {
    override fun invoke(): String =
        "Skipping ${exe.fileName}" +
            " for libconveyor injection, as it either doesn't use Cocoa/AppKit or it already uses Sparkle."
}
