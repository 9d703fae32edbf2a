/*
 * Builds a Windows MSIX install stub executable and computes MSIX package family names.
 * generateMSIXStub copies the bundled stub to dest and opens it read-write. It first replaces the
 * stub's icon and two PNG resources through PEResourceEditor. It then reads the whole file again
 * and overwrites two placeholder tokens with the AppInstaller URL and a shell launch URL. The
 * launch URL is derived from computeMSIXFamilyName. Resources are edited before the token
 * substitution, so the token search sees the layout that has already been saved.
 */
package hydraulic.conveyor.win

import hydraulic.conveyor.app.Conveyor
import hydraulic.conveyor.app.findBytesInBuffer
import hydraulic.cryptography.sha256
import hydraulic.kotlin.utils.assertIsFile
import hydraulic.kotlin.utils.copyResourceTo
import hydraulic.kotlin.utils.readToByteBuffer
import hydraulic.utils.error.UserError

import java.math.BigInteger
import java.net.URI
import java.nio.channels.FileChannel
import java.nio.file.Path
import java.nio.file.StandardOpenOption
import java.util.Locale

import kotlin.io.path.extension
import kotlin.text.Charsets.UTF_16LE
import kotlin.text.Charsets.UTF_8

import org.tinylog.kotlin.Logger

/**
 * The first 8 SHA-256 bytes of the UTF-16LE publisher name give 64 bits. Shifting left by one
 * makes 65 bits, exactly 13 groups of 5. The loop runs i = 1..13, emitting the lowest group first,
 * so the string is reversed at the end. The check confirms every bit was consumed. The result
 * looks like identityName_ followed by 13 lowercase characters.
 */
fun computeMSIXFamilyName(x500: String, identityName: String): String {
    val x500Hash = x500.toByteArray(UTF_16LE).sha256().sliceArray(0..7)
    var hash = BigInteger(1, x500Hash).shiftLeft(1)

    val mask = BigInteger.valueOf(0x1F)
    val base32 = "0123456789ABCDEFGHJKMNPQRSTVWXYZ"   // Dropped the letters I, L, O and U
    val builder = StringBuilder()
    for (i in 1 until 14) {
        // Masking with 0x1F keeps the index in 0..31, which always fits the 32-character alphabet.
        val index: Byte = (hash and mask).byteValueExact()
        hash = hash shr 5
        builder.append(base32[index.toInt() and 0xFF])
    }
    check(hash == BigInteger.ZERO)

    return "${identityName}_${builder.toString().lowercase(Locale.ROOT).reversed()}"
}

fun generateMSIXStub(
    dest: Path,
    logos: List<Path>,
    appInstallerURL: URI,
    identityName: String,
    publisherX500Name: String,
    iconFile: Path
) {
    // Every logo and the icon must be existing files, and the icon must have the .ico extension.
    for (logo in logos) logo.assertIsFile()
    iconFile.assertIsFile()
    require(iconFile.extension == "ico")

    copyResourceTo(Conveyor::class.java, "/launchers/windows/amd64/MSIXInstallStub.exe", dest)

    // Insert the logos and icon, then fill in the URLs.
    FileChannel.open(dest, StandardOpenOption.READ, StandardOpenOption.WRITE).use { file ->
        insertLogosIntoFile(file, logos, iconFile)
        substituteTokens(file, appInstallerURL, identityName, publisherX500Name)
    }
}

private fun substituteTokens(
    file: FileChannel,
    appInstallerURL: URI,
    identityName: String,
    publisherX500Name: String
): Int {
    // The form is shell:appsFolder\<family name>!<identityName>.
    val launchURL =
        "shell:appsFolder\\${computeMSIXFamilyName(publisherX500Name, identityName)}!${identityName}"

    Logger.debug("Substituting tokens into MSIX stub:\nAppInstaller URL: $appInstallerURL\nLaunch URL: $launchURL")

    val buffer = file.readToByteBuffer()

    // Edit the magic text.
    val magic1 = "APPINSTALLER_URI".toByteArray(UTF_8)
    val token1 = findBytesInBuffer(buffer, magic1) ?: error("Couldn't locate token 1 in msix stub.")
    // Extending the limit past the match lets a string longer than the placeholder be written over
    // the bytes that follow it.
    token1.limit(token1.limit() + 1024)  // room to write a longer string
    val appInstallerURLBytes = appInstallerURL.toASCIIString().toByteArray(UTF_8)
    // URLs longer than 1024 bytes are rejected with a user-facing error before anything is
    // written.
    UserError.verify(appInstallerURLBytes.size <= 1024, "Download site URL is too long to encode into the MSIX stub.")
    token1.put(appInstallerURLBytes)
    token1.put(0)  // zero-terminate the string.

    val magic2 = "LAUNCH_URI".toByteArray(UTF_8)
    val token2 = findBytesInBuffer(buffer, magic2) ?: error("Couldn't locate token 2 in msix stub.")
    token2.limit(token2.limit() + 2048)  // room to write a longer string
    val launchURLBytes = launchURL.toByteArray(UTF_8)
    token2.put(launchURLBytes)
    token2.put(0)  // zero-terminate the string.

    // Now push all the changes.
    return file.write(buffer, 0)
}

private fun insertLogosIntoFile(file: FileChannel, logos: List<Path>, icon: Path) {
    // Must be two logos for the moment, one icon.
    require(logos.size == 2) { "Must have exactly two logo resolutions at the moment." }
    val resEditor = PEResourceEditor.loadFrom(file)
    resEditor.setIcons(listOf(icon.readToByteBuffer()))
    for ((index, logo) in logos.withIndex()) {
        resEditor.replaceResource("PNG", index, logo.readToByteBuffer())
    }
    resEditor.saveTo(file)
}
