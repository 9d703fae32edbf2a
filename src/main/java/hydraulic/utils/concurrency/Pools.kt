package hydraulic.utils.concurrency

import java.util.concurrent.ForkJoinPool
import java.util.concurrent.Callable
import java.util.concurrent.ExecutionException

/** Runs [block] inside its own named pool, so parallel streams it starts use that pool. */
fun <T> scopedForkJoinPool(parallelism: Int, threadName: String, block: () -> T): T {
    val factory = ForkJoinPool.ForkJoinWorkerThreadFactory { pool ->
        ForkJoinPool.defaultForkJoinWorkerThreadFactory.newThread(pool).also { it.name = "$threadName ${it.poolIndex}" }
    }
    val pool = ForkJoinPool(parallelism, factory, null, false)
    try {
        return pool.submit(Callable(block)).get()
    } catch (e: ExecutionException) {
        throw e.cause ?: e
    } finally {
        pool.shutdown()
    }
}
