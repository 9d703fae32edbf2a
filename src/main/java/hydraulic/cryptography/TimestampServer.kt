/*
 * Gets an RFC 3161 time-stamp token for a byte array. It hashes the data with SHA-256, posts the
 * DER-encoded request to the server and checks the reply against that same request before
 * returning the token.
 */
package hydraulic.cryptography

import org.bouncycastle.tsp.TSPAlgorithms
import org.bouncycastle.tsp.TimeStampRequestGenerator
import org.bouncycastle.tsp.TimeStampResponse
import org.bouncycastle.tsp.TimeStampToken
import java.io.IOException
import java.math.BigInteger
import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.security.SecureRandom

/** An RFC 3161 time-stamping authority reached over HTTP, with [httpClient] or else a default client. */
class TimestampServer(private val uri: URI, private val httpClient: HttpClient?) {
    fun timestamp(data: ByteArray): TimeStampToken {
        // The random 64-bit nonce ties the reply to this request, and setCertReq(true) asks the
        // server to put its signing certificate in the token.
        val request = TimeStampRequestGenerator().apply { setCertReq(true) }
            .generate(TSPAlgorithms.SHA256, data.sha256(), BigInteger(64, SecureRandom()))
        // A client built here follows redirects, except from HTTPS to HTTP; a supplied client is
        // used as it was configured.
        val client = httpClient ?: HttpClient.newBuilder().followRedirects(HttpClient.Redirect.NORMAL).build()
        val response = client.send(
            HttpRequest.newBuilder(uri).header("Content-Type", "application/timestamp-query")
                .POST(HttpRequest.BodyPublishers.ofByteArray(request.encoded)).build(),
            HttpResponse.BodyHandlers.ofByteArray()
        )
        if (response.statusCode() != 200)
            throw IOException("The timestamp server $uri answered with HTTP status ${response.statusCode()}.")
        val tsr = TimeStampResponse(response.body())
        // validate throws if the reply does not match this request, for example a different nonce
        // or message imprint.
        tsr.validate(request)
        // A refusal carries no token, so null becomes an IOException with the server's status
        // text.
        return tsr.timeStampToken ?: throw IOException("The timestamp server $uri refused: ${tsr.statusString}")
    }
}
