package hydraulic.conveyor.mac

/** An unexpected answer from one of Apple's servers; the message holds the response body. */
class AppleServerException(val statusCode: Int, message: String) : Exception(message)
