/*
 * An Exception holding a message and an optional underlying cause.
 */
package hydraulic.cryptography

class UnrecognizedCryptographicFormatException(message: String, cause: Throwable? = null) : Exception(message, cause)
