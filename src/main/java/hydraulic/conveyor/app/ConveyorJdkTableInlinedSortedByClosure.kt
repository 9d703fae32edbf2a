package hydraulic.conveyor.app

/**
 * Orders JDK version strings numerically rather than lexicographically, so that "7.1"
 * sorts before "17.0". A trailing ".0" is removed before each string is parsed with
 * `Runtime.Version`.
 */
class ConveyorJdkTableInlinedSortedByClosure : Comparator<String> {
	/**
	 * Only one suffix is removed: "17.0.0" becomes "17.0". Unparseable strings throw.
	 */
	override fun compare(a: String, b: String) = compareValues(
		Runtime.Version.parse(a.removeSuffix(".0")),
		Runtime.Version.parse(b.removeSuffix(".0"))
	)
}
