/*
 * Supplies a log message naming the icon and giving the manifest text.
 */
package hydraulic.conveyor.tasks.win

import java.nio.file.Path

internal class WindowsAppTaskEmbedIconsAndManifestClosure2(val icon: Path, val manifest: String) : () -> String {
    override fun invoke() = "Embedding $icon and manifest:\n$manifest"
}
