package hydraulic.shell

/** A command run by [Shell] couldn't be started or ended with an exit code it didn't accept. */
class SubprocessFailed(message: String, val exitCode: Int? = null, cause: Throwable? = null) : RuntimeException(message, cause)
