package hydraulic.factory.tasks

/** On a nullable task field: the field is set to null when that task is unavailable, and the task goes on without it. */
@Target(AnnotationTarget.FIELD)
@Retention(AnnotationRetention.RUNTIME)
annotation class OptionalDependency
