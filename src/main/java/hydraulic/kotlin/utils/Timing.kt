package hydraulic.kotlin.utils

import org.tinylog.kotlin.Logger
import java.time.Duration

/** Logs at trace level when [what] starts and how long it took. */
inline fun <T> traceElapsed(what: String, block: () -> T): T {
    Logger.trace { "$what [starting]" }
    val start = System.nanoTime()
    try {
        return block()
    } finally {
        Logger.trace { "$what [finished, took ${Duration.ofNanos(System.nanoTime() - start).toMillis()} msec]" }
    }
}

/** Runs [block], logging at debug level if it took more than a second. */
inline fun <T> logSlowOp(what: String, block: () -> T): T {
    val start = System.nanoTime()
    try {
        return block()
    } finally {
        val took = Duration.ofNanos(System.nanoTime() - start)
        if (took.toSeconds() >= 1) Logger.debug { "$what took ${took.toMillis()} msec" }
    }
}
