package hydraulic.factory.tasks

interface BuildTaskWithResult<T> : BuildTask {
    /** The task's product; reading it may build the task. */
    val result: T
}
