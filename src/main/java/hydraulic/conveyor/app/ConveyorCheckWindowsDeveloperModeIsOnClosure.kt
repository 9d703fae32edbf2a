/*
 * Reports a failed symlink test with the Result's exception; a successful Result prints as null.
 */
package hydraulic.conveyor.app

internal class ConveyorCheckWindowsDeveloperModeIsOnClosure(private val result: Result<*>) : () -> String {
	
	override fun invoke() = "Couldn't create test symlink (${result.exceptionOrNull()})"
	
}
