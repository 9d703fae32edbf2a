package hydraulic.factory.builds

/** Something that can stand inside another task's cache key as a short, stable text. */
interface Summarizable {
    fun summarize(): String
}
