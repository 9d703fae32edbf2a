package hydraulic.types.printables

/** A message for the user, labelled with its kind when printed. */
sealed class Notice(val message: String) {
    class Info(message: String) : Notice(message) {
        override fun toString() = "Tip: $message"
    }

    class Warning(message: String) : Notice(message) {
        override fun toString() = "Warning: $message"
    }
}
