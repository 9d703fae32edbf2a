/*
 * Picks the icon whose size is closest to the requested one; on a tie, minBy keeps the earlier
 * list entry.
 */
package hydraulic.conveyor.config.models

import kotlin.math.abs

fun List<Icon>.findNearestSize(size: Int): Icon {
    require(isNotEmpty())
    return minBy { abs(it.size - size) }
}
