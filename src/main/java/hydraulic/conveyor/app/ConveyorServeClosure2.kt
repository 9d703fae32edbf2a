/*
 * Counts the captured latch down once per call, releasing any waiters when it reaches zero.
 */
package hydraulic.conveyor.app

import java.util.concurrent.CountDownLatch

internal class ConveyorServeClosure2(private val latch: CountDownLatch) : () -> Unit {
	
	override fun invoke() = latch.countDown()
	
}
