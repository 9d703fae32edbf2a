package hydraulic.utils.error

/** An error reported to the user as a plain message, without a stack trace. */
open class UserError : Exception {
    constructor(message: String) : super(message)
    constructor(message: String, cause: Throwable?) : super(message, cause)
    constructor(cause: Throwable) : super(cause.message ?: cause.toString(), cause)

    companion object {
        fun verify(cond: Boolean, message: String) {
            if (!cond) throw UserError(message)
        }

        fun <T> verifyNotNull(value: T?, message: String): T = value ?: throw UserError(message)
    }
}
