/*
 * Produces a notarized copy of the signed Mac app bundle in this task's output directory. build
 * copies the bundle from MacAppTask, then tries to staple an existing Gatekeeper ticket first.
 * Only when no ticket is found does it upload the zip from UnnotarizedMacZipTask through
 * NotarizationClient, poll every five seconds until approval or rejection, and staple again.
 * Stapling looks up the ticket by code directory hash with an HTTP POST and writes the decoded
 * bytes into the copied bundle.
 */
package hydraulic.conveyor.tasks.mac

import dev.hydraulic.types.machines.CPUArchitectures

import hydraulic.conveyor.app.ConveyorBuild
import hydraulic.conveyor.app.MacScope
import hydraulic.conveyor.config.views.MacConfig
import hydraulic.conveyor.mac.AppleServerException
import hydraulic.conveyor.mac.MacBundle
import hydraulic.conveyor.mac.MacKeys
import hydraulic.conveyor.mac.NotarizationClient
import hydraulic.conveyor.tasks.UnnotarizedMacZipTask
import hydraulic.factory.tasks.BuildTask.DisabledByConfiguration
import hydraulic.factory.tasks.BuildTask.Unavailable
import hydraulic.factory.tasks.cached.CachedTreeTask
import hydraulic.kotlin.utils.getSingleEntry
import hydraulic.kotlin.utils.text.bulletedList
import hydraulic.progress.indeterminate
import hydraulic.shell.Shell
import hydraulic.utils.error.UserError

import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.nio.file.Files
import java.nio.file.Path

import org.bouncycastle.util.encoders.Base64
import org.tinylog.kotlin.Logger

@MacScope
class NotarizedMacAppTask
(
    build: ConveyorBuild,
    private val unnotarizedMacZip: UnnotarizedMacZipTask,
    private val macApp: MacAppTask,
    private val macConfig: MacConfig,
    private val keys: MacKeys
) : CachedTreeTask(build, 1) {
    // The first matching condition wins, so a missing notarization section is reported before any
    // signing problem; null means the task can run.
    override val unavailability = when {
        macConfig.notarization == null -> DisabledByConfiguration(
            "app.mac.notarization",
            "The app.mac.notarization section is required, try setting app.mac.sign = false"
        )

        !macConfig.sign -> DisabledByConfiguration("app.mac.sign")
        macConfig.isSelfSigned -> Unavailable("You cannot notarize self-signed applications. Please provide an Apple Developer certificate to proceed, or set app.mac.sign = false")
        !keys.canNotarizeQuick -> Unavailable("No signing key has been supplied.")
        else -> null
    }

    override val cacheKey: String
        get() = "Submitting app for approval by Apple (notarization)."

    override fun build(shell: Shell) {
        val zip = unnotarizedMacZip.result

        // Copy the signed app bundle into the output directory.
        val appDir = with(shell) {
            val macAppContent = macApp.result.getSingleEntry()
            val macAppName = macAppContent.fileName
            cp(macAppContent, macAppName.toString())
            // The returned path points at the copy in the output directory, which is the bundle
            // that gets the ticket, not the one in macApp's result.
            dir() / macAppName
        }

        // If Apple already holds a ticket for this bundle's hash, the upload and polling are
        // skipped. Any lookup error here is thrown before the try block below, so it is not
        // translated into a UserError.
        if (staple(appDir))
            return

        // Upload the unnotarized zip to Apple's notarization servers.
        val notarization = macConfig.notarization!!
        val client = NotarizationClient(notarization.appleID, notarization.teamID, notarization.appSpecificPassword, progressTracker)

        val id = try {
            client.notarize(zip)
        } catch (e: AppleServerException) {
            Logger.debug { "Apple Server Exception: ${e.stackTraceToString()}" }
            // A null message is treated as empty, so it falls through to the status code checks.
            if ((e.message ?: "").contains("UNAUTHENTICATED")) {
                throw UserError(
                    "Apple GateKeeper servers reported that the specified app-specific password for ${notarization.appleID} " +
                            "isn't valid. Create one at https://appleid.apple.com"
                )
            } else if (e.statusCode in 400..500) {
                // Statuses 400 through 500 inclusive become a retry-later UserError; any other
                // status rethrows the original exception.
                throw UserError("Apple's notarization servers returned errors despite retries. This happens sometimes. Please try again in a few minutes.")
            } else throw e
        }

        // Wait for the notarization operation to finish.
        progressTracker.indeterminate("Waiting for approval") {
            while (true) {
                val status = client.status(id)
                // The status is a three-way Boolean: true means approved, false means rejected,
                // and null means still in progress.
                when (status){
                    true -> break
                    false -> {
                        val log = client.fetchIssueLog(id)
                        // If the log carries no issue list, a placeholder is shown instead.
                        val issueLog = log.issues?.bulletedList() ?: "<no issues found, consult log>"
                        throw UserError("Apple did not approve the notarization request for submission $id.\n$issueLog")
                    }
                    null -> { } // retry
                }

                // There is no attempt limit; the loop ends only on approval, rejection or an
                // exception.
                Thread.sleep(5000)
            }
        }

        // Staple the ticket now that notarization has succeeded.
        staple(appDir)
    }


    /**
     * Downloads the notarization ticket for the bundle from Apple and stores it inside Contents
     * as a file called CodeResources.
     *
     * @return True if a notarization ticket was found and stapled to the given app dir.
     */
    private fun staple(appDir: Path): Boolean {
        // Look up the ticket by code directory hash, preferring the AMD64 one.
        val prebuilt = macApp.result.getSingleEntry()
        val bundle = MacBundle.from(prebuilt)
        val hashes = bundle.codeDirectoryHashes
        // An empty hash map fails this check with an IllegalStateException rather than returning
        // false.
        check(hashes.isNotEmpty()) { "Bundle $prebuilt wasn't signed by Conveyor?" }
        // For example, with ARM64 and AMD64 hashes the AMD64 one is used, while with only an ARM64
        // hash the map's first entry is used.
        val hash: String = hashes[CPUArchitectures.AMD64]
            ?: hashes.entries.first().value

        // No ticket yields false, which makes build go on to upload.
        val ticket: ByteArray = getGatekeeperTicket(hash) ?: return false
        val file = appDir.resolve("Contents").resolve("CodeResources")
        // Files.write creates the file or truncates an existing one.
        Files.write(file, ticket)
        return true
    }

    private fun getGatekeeperTicket(cdHash: String): ByteArray? {
        Logger.debug { "Attempting to retrieve GateKeeper ticket for CDHash $cdHash" }

        val body = """
            {
              "records": [
                {
                  "recordName": "2/2/$cdHash"
                }
              ]
            }
        """.trimIndent()

        val client = HttpClient.newHttpClient()
        // The conveyor.apple-ticket-lookup system property overrides the lookup endpoint.
        val req = HttpRequest.newBuilder(
            URI.create(System.getProperty("conveyor.apple-ticket-lookup", "https://api.apple-cloudkit.com/database/1/com.apple.gk.ticket-delivery/production/public/records/lookup"))
        )
        req.POST (HttpRequest.BodyPublishers.ofString(body))
        val resp = client.send(req.build(), HttpResponse.BodyHandlers.ofString())

        // Every status other than 200 throws, carrying the status and body.
        if (resp.statusCode() != 200)
            throw AppleServerException(resp.statusCode(), resp.body())

        Logger.debug { "Received from GateKeeper:\n${resp.body()} " }

        try {
            // The text NOT_FOUND anywhere in the body counts as "no ticket yet".
            if (resp.body().contains("NOT_FOUND"))
                return null
            // The ticket is the text between the first "value" : " marker and the next quote,
            // Base64-decoded.
            return Base64.decode(resp.body().substringAfter("\"value\" : \"").substringBefore('\"'))
        } catch (e: Exception) {
            // Decode failures are rewrapped with status 200 so the raw body appears in the error.
            throw AppleServerException(200, "Could not parse GateKeeper response: ${resp.body()}")
        }
    }

}
