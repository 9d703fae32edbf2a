/*
 * Produces a message reporting the console-mode flag as true or false.
 */
package hydraulic.conveyor.tasks.win

internal class WindowsAppTaskModifySubsystemIDClosure(val isConsoleApp: Boolean) : () -> String {
    override fun invoke() = "Setting console mode to $isConsoleApp"
}
