/*
 * Wraps a string given at construction as a tinylog Supplier that returns it unchanged.
 */
package hydraulic.conveyor.app

import org.tinylog.Supplier

class ConveyorCheckAuthInlinedTraceElapsedClosure<T>(
	private val msg: String,
) : Supplier<String> {
	override fun get() = msg
}
