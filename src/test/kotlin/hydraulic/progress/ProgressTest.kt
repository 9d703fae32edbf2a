/*
 * Checks the progress helpers by sending every report to one consumer that appends to a shared
 * list. Each step reads that list and then clears it, so the later steps only see their own
 * reports.
 */
package hydraulic.progress

import hydraulic.types.progress.Progress
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import java.util.Collections

class ProgressTest {
    /**
     * Synchronized because the parallel step below may deliver reports from more than one thread.
     */
    private val reports: MutableList<ProgressReport> = Collections.synchronizedList(mutableListOf())
    private val tracker = Progress.Consumer { reports += it }

    @Test
    fun `reports count the work done`() {
        assertEquals(listOf(1, 2, 3), listOf(1, 2, 3).withProgress(tracker, ProgressReport("Signing")).toList())
        // Three items give four reports: one before the first item and one after each item, all
        // expecting 3.
        assertEquals(listOf(0L, 1L, 2L, 3L), reports.map { it.completed })
        assertEquals(setOf(3L), reports.map { it.expected }.toSet())

        reports.clear()
        val done = Collections.synchronizedSet(HashSet<Int>())
        parallelForEachWithProgress((1..200).toList(), tracker, "Scanning") { done += it }
        assertEquals(200, done.size)
        assertEquals(200L, reports.maxOf { it.completed })
        assertEquals(ProgressReport("Scanning", 200, 200), reports.last())

        reports.clear()
        // The stream counts the bytes read, so reading "12345678" ends at 8 completed.
        assertEquals(8, withProgress("12345678".byteInputStream(), tracker, ProgressReport("Uploading", 8, 0, Progress.Units.BYTES)).readAllBytes().size)
        assertEquals(8L, reports.last().completed)

        assertEquals("ok", tracker.indeterminate("Waiting") { "ok" })
        // The block runs under a report expecting -1, and after it finishes a report expecting 1
        // follows.
        assertEquals(listOf(-1L, 1L), reports.takeLast(2).map { it.expected })
    }
}
