/*
 * Describes a site inputs directory as a heading followed by a bulleted list of the directory's
 * entries.
 */
package hydraulic.conveyor.tasks

import hydraulic.kotlin.utils.text.bulletedList

import java.nio.file.Path

import kotlin.io.path.listDirectoryEntries

internal class SiteTaskCopyLogoClosure(private val inputs: Path) : () -> String {
    override fun invoke(): String {
        val files = inputs.listDirectoryEntries()
        return "Site inputs, resolved:\n" + files.bulletedList()
    }
}
