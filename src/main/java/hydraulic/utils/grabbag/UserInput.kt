package hydraulic.utils.grabbag

import hydraulic.utils.error.UserError
import java.net.URI

object UserInput {
    /** Parses a URL the user typed, which must be http(s) with a host. */
    fun url(s: String): URI {
        val uri = try {
            URI(s)
        } catch (e: Exception) {
            throw UserError("'$s' is not a valid URL: ${e.message}")
        }
        UserError.verify(uri.scheme in setOf("http", "https") && !uri.host.isNullOrEmpty(), "'$s' is not a valid URL: it should start with http:// or https:// and name a host.")
        return uri
    }
}
