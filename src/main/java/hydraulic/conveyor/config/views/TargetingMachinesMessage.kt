/*
 * Builds the message only when invoked, listing machines comma-separated in the set's sorted
 * order.
 */
package hydraulic.conveyor.config.views

import dev.hydraulic.types.machines.Machine
import java.util.SortedSet

internal class TargetingMachinesMessage(private val machines: SortedSet<Machine>) : () -> String {
    override fun invoke() = "Targeting machines: ${machines.joinToString()}"
}
