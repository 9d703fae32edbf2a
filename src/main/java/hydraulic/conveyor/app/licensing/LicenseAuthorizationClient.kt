/*
 * Fetches signed license authorizations from a server base URI and keeps one per usage domain in a
 * disk cache entry. evaluate edits that entry and, when no cached file exists, posts a serialized
 * request through requestAndWriteBytes. It then verifies the signature, expiry and domain of the
 * stored bytes. The evidence instructions come from a separate lazy GET to the same auth endpoint.
 */
package hydraulic.conveyor.app.licensing

import hydraulic.conveyor.licensing.protocol.Authorization
import hydraulic.conveyor.licensing.protocol.AuthorizationRequest
import hydraulic.conveyor.licensing.protocol.Evidence
import hydraulic.conveyor.licensing.protocol.SignedData
import hydraulic.conveyor.licensing.protocol.UsageDomain
import hydraulic.conveyor.licensing.protocol.licenseProtobufs
import hydraulic.diskcache.DiskCache
import hydraulic.utils.grabbag.HTTP
import hydraulic.utils.grabbag.HTTPException
import kotlinx.serialization.decodeFromByteArray
import kotlinx.serialization.encodeToByteArray
import kotlinx.serialization.serializer
import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.nio.file.Files
import java.nio.file.Path
import java.security.PublicKey
import java.time.Clock
import java.time.Instant
import java.util.function.Supplier

/**
 * Obtains signed license authorizations from a licensing server and caches them on disk.
 */
class LicenseAuthorizationClient(
    private val diskCache: DiskCache,
    private val server: URI,
    private val publicKey: PublicKey,
    private val clock: Clock = Clock.systemUTC()
) {
    init {
        val serverPath = server.path
        check(serverPath != null && serverPath.endsWith("/")) {
            "Server URL must end in a / character"
        }
    }

    private val httpClient = HttpClient.newBuilder()
        .followRedirects(HttpClient.Redirect.NORMAL)
        .build()

    // Fetched from the server on first use: the config template that describes what evidence is needed.
    private val evidenceInstructions: ByteArray by lazy {
        // Runs once on first access; an HTTPException becomes a LicenseServerError, which falls
        // back to the status code when there is no message.
        try {
            val uri = server.resolve("auth")
            HTTP.requestAsBytes(uri)
        } catch (e: HTTPException) {
            throw LicenseServerError(e.message ?: "HTTP error ${e.statusCode}")
        }
    }

    fun getEvidenceInstructionsAsString() =
        evidenceInstructions.toString(Charsets.UTF_8)

    open class AuthorizationException(message: String) : Exception(message)
    class LicenseServerError(message: String) : AuthorizationException(message)

    fun evaluate(domain: UsageDomain, evidence: Supplier<Evidence>): Authorization {
        var authBox: Authorization? = null
        diskCache.edit("Authorization request for $domain") {
            val authBinFile = it.resolve("auth.bin")
            // Each of up to three passes reuses auth.bin if present, unless FORCE_AUTH_CHECK is
            // set; the evidence supplier is only invoked when a new request is sent.
            for (attempt in 1..3) {
                if (Files.notExists(authBinFile) || System.getenv("FORCE_AUTH_CHECK") != null) {
                    val gatheredEvidence = evidence.get()
                    val request = AuthorizationRequest(domain, gatheredEvidence, Instant.now())
                    val authReqBytes = licenseProtobufs.encodeToByteArray(request)
                    requestAndWriteBytes(authReqBytes, authBinFile)
                }
                check(Files.exists(authBinFile))
                val signedAuthBytes = Files.readAllBytes(authBinFile)
                // The signed wrapper goes through checkPublicKeyIsIn with the single configured
                // public key before its inner bytes are decoded as an Authorization.
                val auth = licenseProtobufs.decodeFromByteArray<SignedData>(signedAuthBytes).checkPublicKeyIsIn(setOf(publicKey))
                val authorization = licenseProtobufs.decodeFromByteArray(serializer<Authorization>(), auth.bytes)
                // Compared with the injected clock; deleting the file makes the next pass request
                // a fresh authorization.
                if (authorization.expiresAt.isBefore(clock.instant())) {
                    // Expired: discard it and request a fresh one.
                    Files.delete(authBinFile)
                } else {
                    authBox = authorization
                    return@edit
                }
            }
            // Reached only after three passes all produced expired authorizations.
            throw LicenseServerError("Repeatedly received expired authorizations.")
        }
        // Non-null here because the loop either sets authBox before returning from the lambda or
        // throws.
        val result = authBox!!
        // Checked after the cache read, so an authorization issued for another domain is rejected.
        if (result.forDomain != domain)
            throw AuthorizationException("License usage domain mismatch")
        return result
    }

    private fun requestAndWriteBytes(authReqBytes: ByteArray, authBinFile: Path) {
        val uri = server.resolve("auth")
        val response = httpClient.send(
            HTTP.httpRequest(uri).POST(HttpRequest.BodyPublishers.ofByteArray(authReqBytes)).build(),
            HttpResponse.BodyHandlers.ofByteArray()
        )
        val bytes = response.body()
        // auth.bin is written only on status 200; otherwise the response body becomes the error
        // message.
        if (response.statusCode() != 200) {
            throw LicenseServerError(bytes.toString(Charsets.UTF_8))
        }
        Files.write(authBinFile, bytes)
    }
}
