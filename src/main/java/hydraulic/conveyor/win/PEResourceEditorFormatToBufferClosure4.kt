/*
 * The final pass, which copies offsets recorded earlier into each entry, so both maps must already
 * be filled; a key that is missing leaves offsetToData null.
 */
package hydraulic.conveyor.win

// Points each entry at the offset of its sub-directory table or of its data descriptor
internal class PEResourceEditorFormatToBufferClosure4(
    private val dirsToOffsets: LinkedHashMap<PEResourceEditor.Table, Int>,
    private val descriptorsToOffsets: LinkedHashMap<PEResourceEditor.File, Int>
) : (PEResourceEditor.Table, List<PEResourceEditor.Table>) -> Unit {
    override fun invoke(dir: PEResourceEditor.Table, subtables: List<PEResourceEditor.Table>) {
        // Entries follow the same id order as the earlier passes, with null ids sorted as 0.
        dir.entries.sortedBy { it.id ?: 0 }.forEach { entry ->
            if (entry.isSubDirectory)
                entry.offsetToData = dirsToOffsets[entry.enter()]
            else {
                val file = entry.data as PEResourceEditor.File
                entry.offsetToData = descriptorsToOffsets[file]
            }
        }
    }
}
