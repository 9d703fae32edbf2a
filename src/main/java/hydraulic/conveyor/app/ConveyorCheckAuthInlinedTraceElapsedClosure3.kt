/*
 * Holds a fixed message and returns it as-is whenever tinylog asks this Supplier for it.
 */
package hydraulic.conveyor.app

import org.tinylog.Supplier

class ConveyorCheckAuthInlinedTraceElapsedClosure3<T>(
	private val msg: String,
) : Supplier<String> {
	override fun get() = msg
}
