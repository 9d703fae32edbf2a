/*
 * Splits "<jdkStdLib>/17.0.1/x.conf" into ("17.0.1", "x"); a version without a dot yields null,
 * and anything other than two segments fails check.
 */
package hydraulic.conveyor.app

internal class ConveyorJdkTableVersionsToDistrosClosure2(private val jdkStdLib: String) : (String) -> Pair<String, String>? {
	
	override fun invoke(it: String): Pair<String, String>? {
		val components = it.removePrefix(prefix = "$jdkStdLib/").split('/')
		check(components.size == 2) { components }
		val (javaVer, distro) = components
		if ('.' !in javaVer) return null
		val cfgName = distro.removeSuffix(".conf")
		return javaVer to cfgName
	}
	
}
