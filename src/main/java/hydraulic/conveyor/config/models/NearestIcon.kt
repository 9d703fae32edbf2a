/*
 * Top-level wrapper that delegates to the icon list's findNearestSize extension.
 */
package hydraulic.conveyor.config.models

fun findNearestSize(icons: List<Icon>, size: Int): Icon = icons.findNearestSize(size)
