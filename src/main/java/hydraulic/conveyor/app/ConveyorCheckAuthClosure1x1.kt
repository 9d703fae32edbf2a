/*
 * Builds a two-line message with the first-time text on the first line and the every-time text on
 * the second.
 */
package hydraulic.conveyor.app

internal class ConveyorCheckAuthClosure1x1(private val first: String, private val every: String) : () -> String {

	override fun invoke(): String {
		return "First time message: $first" + "\n" + "Every time message: $every"
	}
	
}
