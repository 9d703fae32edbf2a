/*
 * Returns the same constant auth cache miss message on every invocation.
 */
package hydraulic.conveyor.app

internal object ConveyorCheckAuthAuthClosure1x1x1 : () -> String {
	
	override fun invoke() = "Auth cache miss."
	
}
