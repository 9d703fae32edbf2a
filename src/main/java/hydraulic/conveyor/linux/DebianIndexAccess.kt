package hydraulic.conveyor.linux

import hydraulic.progress.inputStreamWithProgress
import hydraulic.types.progress.Progress
import java.nio.file.Path
import java.util.zip.GZIPInputStream

/**
 * Reads a gzip-compressed contents index in which each line is a file path, whitespace, then
 * comma-separated package locations.
 */
class DebianIndexAccess(private val contentsFile: Path) {
    // contentsFile is gzip compressed.
    fun scan(fileNames: Set<String>, progressTracker: Progress.Consumer): Map<String, List<String>> {
        GZIPInputStream(inputStreamWithProgress(contentsFile, progressTracker, "Scanning Debian package index")).bufferedReader().use { r ->
            return r.lines().parallel()
                .filter {
                    //  Skip the header line.
                    if (it.contains("FILE") && it.contains("LOCATION"))
                        return@filter false

                    //  Keep lines whose file path ends with one of the requested names.
                    val p = it.substringBeforeLast(' ').trim()
                    // Matching is by suffix, so the requested name "foo.so" also selects the path
                    // "usr/lib/libfoo.so".
                    return@filter fileNames.any { p.endsWith(it) }
                }
                .map {
                    //  The file path and the comma separated package locations are split at the last whitespace.
                    val i = it.indexOfLast { c -> c.isWhitespace() }
                    // Everything up to the last whitespace is the path; the remainder, trimmed, is
                    // the location list.
                    val file = it.substring(0..i).trim()
                    val location = it.substring(i).trim()
                    // If a path repeats, toMap keeps the later line.
                    return@map Pair(file, location.split(','))
                }.toList().toMap()
        }
    }
}
