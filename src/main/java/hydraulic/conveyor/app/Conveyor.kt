package hydraulic.conveyor.app

import hydraulic.utils.error.UserError

/** Prompts the user for a passphrase. */
fun askPassphrase(msg: String): String? {
    val console = System.console()
    UserError.verifyNotNull(console, "To enter a passphrase you must have an attached console. Check for accidental redirection of Conveyor's output, or use the --passphrase flag.")
    val cs = console.readPassword(msg) // Automatically disables echo of what the user types.
    val s = cs?.concatToString()?.takeIf { it.isNotBlank() }
    return s
}
