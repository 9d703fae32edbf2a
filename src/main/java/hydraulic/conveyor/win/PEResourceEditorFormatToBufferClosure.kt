/*
 * A callback run once per directory table that adds up the byte size of each region of the
 * resource section before the section is laid out. The caller must seed all four shared counters
 * with non-null values, because each update unwraps them with !!.
 */
package hydraulic.conveyor.win

import java.util.concurrent.atomic.AtomicReference

/** Adds up the sizes of the directory tables, name strings, raw data and data descriptors */
internal class PEResourceEditorFormatToBufferClosure(
    private val dirEntriesSize: AtomicReference<Int?>,
    private val nameStringsSize: AtomicReference<Int?>,
    private val rawDataSize: AtomicReference<Long?>,
    private val owner: PEResourceEditor,
    private val descriptorsSize: AtomicReference<Int?>,
) : (PEResourceEditor.Table, List<PEResourceEditor.Table>) -> Unit {
    // 16 byte header
    // 8 byte per entry
    override fun invoke(dir: PEResourceEditor.Table, subtables: List<PEResourceEditor.Table>) {
        dirEntriesSize.set(dirEntriesSize.get()!! + 16)
        dir.entries.sortedBy { it.id ?: 0 }.forEach { entry ->
            dirEntriesSize.set(dirEntriesSize.get()!! + 8)
            // Each name costs a 2-byte length plus 2 bytes per character, so "ICON" adds 2 + 8 =
            // 10.
            entry.name?.let { nameStringsSize.set(nameStringsSize.get()!! + 2 + 2 * it.length) }
            val data = entry.data!!
            if (data is PEResourceEditor.File) {
                rawDataSize.set(rawDataSize.get()!! + data.data.capacity())
                rawDataSize.set(rawDataSize.get()!! + owner.align(rawDataSize.get()!!, 8))
                descriptorsSize.set(descriptorsSize.get()!! + 16)
            }
        }
    }
}
