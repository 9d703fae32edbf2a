/*
 * Talks to Apple's notary web service over HTTP. notarize hashes a ZIP, registers a submission and
 * uploads the file to S3 with temporary credentials taken from the reply; status and fetchIssueLog
 * later look the submission up by its ID. Every JSON call goes through sendAndReceive. That method
 * fetches a bearer token on first use, built from Basic auth of the Apple ID and app-specific
 * password. It caches the token in authToken and fetches a fresh one, retrying once, when a call
 * gets a 401. Non-200 replies become AppleServerException, or Unauthorized when a 403 body holds a
 * parsable error list.
 */
package hydraulic.conveyor.mac

import hydraulic.app.printables.PrintUtils
import hydraulic.kotlin.utils.text.toHexString
import hydraulic.progress.ProgressReport
import hydraulic.progress.indeterminate
import hydraulic.progress.withProgress
import hydraulic.types.progress.Progress
import hydraulic.utils.error.UserError
import hydraulic.utils.grabbag.HTTP
import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.nio.file.Files
import java.nio.file.Path
import java.util.Base64
import kotlin.io.path.inputStream
import kotlinx.serialization.Serializable
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonPrimitive
import org.tinylog.kotlin.Logger
import software.amazon.awssdk.auth.credentials.AwsSessionCredentials
import software.amazon.awssdk.auth.credentials.StaticCredentialsProvider
import software.amazon.awssdk.core.sync.RequestBody
import software.amazon.awssdk.regions.Region
import software.amazon.awssdk.services.s3.S3Client
import software.amazon.awssdk.services.s3.model.PutObjectRequest

/**
 * Submits ZIP files to Apple's notary service and checks on the status of those submissions.
 */
class NotarizationClient(
    private val appleID: String,
    private val teamID: String,
    private val appSpecificPassword: String,
    private val progress: Progress.Consumer
) {
    /**
     * request resolves relative paths against this URI, so it must end with a slash. For example
     * ".../notary/v2/" plus "submissions" gives ".../notary/v2/submissions"; without the slash,
     * resolve would replace the "v2" segment.
     */
    private val uri = URI.create(System.getProperty("conveyor.apple-notary-service", "https://appstoreconnect.apple.com/notary/v2/"))
    private val http = HttpClient.newHttpClient()
    /**
     * Null until the first sendAndReceive call; it is overwritten whenever a 401 forces a new
     * token.
     */
    private var authToken: String? = null
    /**
     * ignoreUnknownKeys lets replies carry fields that the small classes below don't declare
     * without breaking decoding.
     */
    private val json = Json { ignoreUnknownKeys = true }

    @JvmInline
    value class SubmissionID(val value: String) {
        /**
         * Returns the raw ID so it can be put straight into URL paths such as
         * "submissions/$submissionID".
         */
        override fun toString() = value
    }

    @Serializable
    private class ServerResponseData(
        val type: String,
        val id: String? = null,
        val attributes: Map<String, String>
    )

    @Serializable
    private class ServerResponse(val data: ServerResponseData, val meta: Map<String, String>) {
        /**
         * A missing attribute is reported with status 200, since the HTTP exchange itself
         * succeeded.
         */
        fun get(name: String) = data.attributes[name]
            ?: throw AppleServerException(200, "Response did not contain the $name attribute.")
    }

    /** Thrown if the server says it doesn't know about a SubmissionID */
    class UnknownSubmission(val submissionID: SubmissionID) :
        Exception("Submission $submissionID isn't recognized by Apple")

    class Unauthorized(val title: String, val detail: String) :
        UserError("The Apple notarization service is refusing access: $title\n" + detail)

    @Serializable
    private class ServerErrors(val errors: List<ServerError>)

    @Serializable
    private class ServerError(val title: String, val detail: String)

    /** @return true if the submission was accepted, false if invalid, null for any other status. */
    fun status(submissionID: SubmissionID): Boolean? {
        Logger.debug { "Checking the status of $submissionID" }

        try {
            val req = request("submissions/$submissionID")
            val response = sendAndReceive(req)
            val result = response.get("status")
            Logger.debug { "Notarization result: $result" }
            return when (result) {
                "Accepted" -> true
                "Invalid" -> false
                else -> null
            }
        } catch (e: AppleServerException) {
            // Only 404 is mapped to UnknownSubmission; a 401 has already been retried inside
            // sendAndReceive before reaching here.
            if (e.statusCode == 404) {
                // Apple returns 404 if it doesn't recognise the SubmissionID.
                throw UnknownSubmission(submissionID)
            } else {
                // Some other error occurred
                throw e
            }
        }
    }

    @Serializable
    class IssueLog(
        val logFormatVersion: Int,
        val jobId: String,
        val status: String,
        val issues: List<Issue>?
    )

    @Serializable
    class Issue(
        val severity: String,
        val path: String,
        val message: String,
        val docUrl: String?
    ) {
        /**
         * For example, severity "error", path "a.zip/App" and no docUrl give "There was a problem
         * of severity 'error' with a.zip/App: ..." with no trailing " See" part.
         */
        override fun toString() =
            "There was a problem of severity '$severity' with $path: $message" + (if (docUrl != null) " See $docUrl" else "")
    }

    /** @return logs from the Apple notary service describing why the notarization failed. */
    fun fetchIssueLog(id: SubmissionID): IssueLog {
        val req = request("submissions/$id/logs")
        val logUrl = sendAndReceive(req).get("developerLogUrl")
        // The developerLogUrl is fetched with the plain client and no team or Authorization
        // headers, so it bypasses the token retry logic.
        val response = http.send(HttpRequest.newBuilder(URI(logUrl)).build(), HttpResponse.BodyHandlers.ofString())
        if (response.statusCode() != 200)
            throw AppleServerException(response.statusCode(), "Could not fetch notarization log from $logUrl")
        val bodyStr = response.body()
        val log = json.decodeFromString<IssueLog>(bodyStr)

        // Only version 1 is known. Other versions still go through decoding above and just trigger
        // a warning.
        if (log.logFormatVersion != 1)
            PrintUtils.printWarning("Unknown Apple notarization log format version: ${log.logFormatVersion}")
        return log
    }

    /** Submits a new request to Apple, returns the request ID string which can be polled later. */
    fun notarize(zipPath: Path): SubmissionID {
        // The raw MD5 bytes are kept because S3's Content-MD5 header wants base64 of the raw
        // digest, while the JSON body wants hex.
        val md5Bytes = zipPath.digestToByteArray("MD5")
        val md5 = md5Bytes.toHexString()
        val sha256 = zipPath.digestToByteArray("SHA-256").toHexString()

        // JsonPrimitive renders the file name as a quoted, escaped JSON string, so quotes or
        // backslashes in it can't break the body; hex digests need no escaping.
        val bodyJson = """
            {
              "submissionName": ${JsonPrimitive(zipPath.fileName.toString())},
              "md5": "$md5",
              "sha256": "$sha256",
              "notifications": []
            }
        """.trimIndent()

        val response = progress.indeterminate("Negotiating with Apple servers") {
            val req = request("submissions").POST(HttpRequest.BodyPublishers.ofString(bodyJson))
            sendAndReceive(req)
        }
        // A submission reply is expected to carry an id; if it doesn't, !! throws
        // NullPointerException before any upload starts.
        val submissionID = SubmissionID(response.data.id!!)
        Logger.debug { "Uploading request submitted as $submissionID" }

        val size = Files.size(zipPath)
        // The report starts at 0 of the file size in bytes; withProgress wraps the input stream so
        // each read advances it.
        val pr = ProgressReport("Uploading to Apple", size, 0L, Progress.Units.BYTES)
        progress.accept(pr)
        // A fresh S3 client is built per upload in us-west-2. The conveyor.apple-notary-upload
        // property switches it to another endpoint with path-style addressing. Bucket, key and
        // session credentials all come from the submission reply, and get throws if any is absent.
        // Content-MD5 lets S3 reject a body whose bytes don't match the digest sent to Apple.
        zipPath.inputStream().buffered().use { input ->
            S3Client.builder()
                .region(Region.US_WEST_2)
                .apply { System.getProperty("conveyor.apple-notary-upload")?.let { endpointOverride(URI.create(it)).forcePathStyle(true) } }
                .credentialsProvider(
                    StaticCredentialsProvider.create(
                        AwsSessionCredentials.create(
                            response.get("awsAccessKeyId"),
                            response.get("awsSecretAccessKey"),
                            response.get("awsSessionToken")
                        )
                    )
                ).build().use { s3 ->
                    s3.putObject(
                        PutObjectRequest.builder().bucket(response.get("bucket")).key(response.get("object"))
                            .contentMD5(Base64.getEncoder().encodeToString(md5Bytes)).build(),
                        RequestBody.fromInputStream(withProgress(input, progress, pr), size)
                    )
                }
        }

        return submissionID
    }

    /**
     * Returns an unbuilt builder with the team ID and JSON content type set, so callers can add a
     * method, body or auth header.
     */
    private fun request(path: String) = HTTP.httpRequest(uri.resolve(path))
        .header("X-Developer-Team-ID", teamID)
        .header("Content-Type", "application/json")

    /**
     * The token is fetched lazily, and a 401 triggers exactly one refetch and retry; a second 401
     * propagates. Reusing the same builder works because sendAndReceive0 uses setHeader, which
     * replaces the stale Authorization value.
     */
    private fun sendAndReceive(builder: HttpRequest.Builder): ServerResponse {
        if (authToken == null) authToken = fetchAuthToken()
        try {
            return sendAndReceive0(builder)
        } catch (e: AppleServerException) {
            if (e.statusCode == 401) {
                authToken = fetchAuthToken()
                return sendAndReceive0(builder)
            } else {
                throw e
            }
        }
    }

    private fun fetchAuthToken(): String {
        // The Basic credential is base64 of "appleID:password".
        val appleAuth = Base64.getEncoder().encodeToString("$appleID:$appSpecificPassword".toByteArray())
        val builder = request("asp").header("X-Developer-Authorization", "Basic $appleAuth")
        // Passes null explicitly so no stale Bearer header is attached while obtaining the token.
        return sendAndReceive0(builder, null).get("token")
    }

    /**
     * The default reads the authToken field at call time, so a token just refreshed in
     * sendAndReceive is picked up.
     */
    private fun sendAndReceive0(builder: HttpRequest.Builder, authToken: String? = this.authToken): ServerResponse {
        if (authToken != null)
            builder.setHeader("Authorization", "Bearer $authToken")
        val req = builder.build()
        Logger.trace { "notarize: send " + req.toString() }
        val resp = http.send(req, HttpResponse.BodyHandlers.ofString())
        when (val statusCode = resp.statusCode()) {
            200 -> {
                val rbody = resp.body()
                // The body carries tokens and credentials, so only its size is logged.
                Logger.trace { "notarize: finished, received ${rbody.length} characters" }
                return json.decodeFromString(rbody)
            }
            403 -> {
                // A 403 with a parsable errors list becomes Unauthorized from its first entry. If
                // parsing fails, or the list is empty and first() throws, the raw body is wrapped
                // in AppleServerException instead. Unauthorized is thrown after the try block so
                // that this catch can't swallow it.
                val error = try {
                    val errors = json.decodeFromString<ServerErrors>(resp.body())
                    val first = errors.errors.first()
                    Unauthorized(first.title, first.detail)
                } catch (e: Throwable) {
                    throw AppleServerException(statusCode, resp.body())
                }
                throw error
            }
            else -> throw AppleServerException(statusCode, resp.body())
        }
    }

}
