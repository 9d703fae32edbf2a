/*
 * Returns the same fixed build-start message string every time it is called.
 */
package hydraulic.conveyor.app

internal object ConveyorServeClosure : () -> String {
	
	override fun invoke() = "Starting build"
	
}
