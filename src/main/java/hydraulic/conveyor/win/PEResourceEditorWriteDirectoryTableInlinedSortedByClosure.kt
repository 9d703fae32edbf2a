/*
 * Sorts table entries by ascending id, throwing NullPointerException when either id is null.
 */
package hydraulic.conveyor.win

class PEResourceEditorWriteDirectoryTableInlinedSortedByClosure : Comparator<PEResourceEditor.Table.Entry> {
    override fun compare(a: PEResourceEditor.Table.Entry, b: PEResourceEditor.Table.Entry): Int {
        return compareValues(a.id!!, b.id!!)
    }
}
