package hydraulic.conveyor.app

import hydraulic.utils.error.UserError
import picocli.CommandLine
import java.util.Properties
import kotlin.system.exitProcess

object ConveyorApplication {
    class Metadata(val displayName: String, val version: String)

    val metadata: Metadata by lazy {
        val props = Properties()
        ConveyorApplication::class.java.getResourceAsStream("version.properties")?.use { props.load(it) }
        Metadata("Hydraulic Conveyor", props.getProperty("version", "unknown"))
    }

    /** Runs the command line and returns the exit code. A [UserError] ends it with its message and no stack trace. */
    fun run(vararg args: String): Int = CommandLine(Conveyor())
        .setExecutionExceptionHandler { ex, cmd, _ ->
            val userError = generateSequence<Throwable>(ex) { it.cause }.filterIsInstance<UserError>().firstOrNull() ?: throw ex
            cmd.err.println(userError.message)
            1
        }
        .execute(*args)

    @JvmStatic
    fun main(args: Array<String>) {
        exitProcess(run(*args))
    }
}
