package hydraulic.conveyor.app

/**
 * Matches distro keys to skip: blank ones and those naming GraalVM or AdoptOpenJDK.
 */
internal object ConveyorJdkTableVersionsToDistrosClosure : (String) -> Boolean {
	/**
	 * Matching is case-sensitive, so "GraalVM" in capitals would not match.
	 */
	override fun invoke(it: String) = it.isBlank() || it.contains("graalvm") || it.contains("adoptopenjdk")
}
