/*
 * Implements the "keys" subcommand group, which creates a root key, re-encrypts it under a new
 * passphrase, and exports the key pairs derived from it. generate and changePassphrase work
 * directly on a HOCON defaults file holding app.signing-key. export instead reads the
 * already-loaded parent.config and must make sure the root key's passphrase is known first. Every
 * CSR and export file is skipped when it already exists, so reruns keep earlier output. Passphrase
 * input is shared through askPassphrase and the parent's passphraseFromCLI, and loadRootEntropy
 * turns a missing-passphrase failure into a UserError.
 */
package hydraulic.conveyor.app

import com.typesafe.config.Config
import com.typesafe.config.ConfigFactory
import com.typesafe.config.ConfigParseOptions
import com.typesafe.config.parser.ConfigDocumentFactory

import dev.hydraulic.types.mimetyped.MimeTypedString

import hydraulic.app.printables.PrintUtils
import hydraulic.app.printables.PrintUtils.printInfo
import hydraulic.app.printables.PrintUtils.printWarning
import hydraulic.config.ExecIncluder
import hydraulic.conveyor.config.models.CodeSigningKey
import hydraulic.conveyor.config.models.PGPSigningKey
import hydraulic.conveyor.config.models.X509SigningKey
import hydraulic.cryptography.CryptographicFiles
import hydraulic.cryptography.CurvePoints
import hydraulic.cryptography.DelimitedBase64
import hydraulic.cryptography.HashShortcuts
import hydraulic.cryptography.RootEntropy
import hydraulic.shell.Shell
import hydraulic.types.printables.Notice
import hydraulic.utils.error.UserError
import hydraulic.utils.error.UserError.Companion.verify

import java.nio.file.Path
import java.security.KeyStore
import java.security.cert.X509Certificate
import java.security.interfaces.EdECPrivateKey
import java.security.interfaces.EdECPublicKey

import kotlin.io.path.createDirectories
import kotlin.io.path.exists
import kotlin.io.path.notExists
import kotlin.io.path.writeText

import org.tinylog.kotlin.Logger

import picocli.CommandLine

@CommandLine.Command(name = "keys", description = ["Create and manage signing keys."])
class KeysCommand {
    /**
     * Filled in by picocli with the enclosing command, which supplies the defaults path, the
     * passphrase given on the command line and the loaded config.
     */
    @CommandLine.ParentCommand
    lateinit var parent: Conveyor

    // Creates the root key in the defaults file if it's missing, then writes CSRs for Apple and Windows next to it.
    @CommandLine.Command(
        name = "generate",
        description = ["Generates root entropy and deterministically derived CSRs for Mac and Windows."]
    )
    fun generate(
        @CommandLine.Option(
            names = ["--subject", "-s"],
            description = ["An X.500 name to use for the Windows code signing certificate signing request. Defaults to CN=NotSpecified, because CAs will generally ignore this field."],
            paramLabel = "NAME"
        )
        _subject: String?,
        @CommandLine.Option(
            names = ["-o", "--output"],
            description = ["The directory to place the generated keys in."],
            paramLabel = "DIR"
        )
        output: Path?,
        @CommandLine.Option(
            names = ["--no-passphrase"],
            description = ["Don't prompt for a passphrase."]
        )
        noPassphrase: Boolean
    ) {
        // The subject only affects the Windows CSR; the Apple CSR uses a fixed email subject.
        val subject = _subject ?: "CN=NotSpecified"
        // With --output, the file is output/defaults.conf resolved to an absolute path, so that
        // defaultsFile.parent is never null when the directories and CSR paths are resolved from
        // it.
        val defaultsFile =
            output?.toAbsolutePath()?.resolve("defaults.conf") ?:
            parent.defaultsPath
        val entropy: RootEntropy

        // A new root key is only generated when no defaults file exists, so an existing key is
        // never replaced by this command.
        if (defaultsFile.notExists()) {
            defaultsFile.parent.createDirectories()

            entropy = RootEntropy.create()
            var passphrase = parent.passphraseFromCLI
            // With --no-passphrase and no command-line passphrase, the key is written without a
            // passphrase and no prompts are shown.
            if (passphrase == null && !noPassphrase) {
                printWarning("The passphrase you use for your root key and any PKCS#12 key stores or HSMs must match.")
                passphrase = askPassphrase("Enter a passphrase or press enter for none: ")
            }
            // Confirmation is only asked for a typed passphrase; a passphrase given on the command
            // line is used as is.
            if (passphrase != null && parent.passphraseFromCLI == null) {
                val passphrase2 = askPassphrase("Enter the passphrase a second time: ")
                verify(passphrase2 == passphrase, "The two passphrases didn't match.")
                verify(passphrase.isNotBlank(), "The passphrase may not be blank.")
            }

            // trimMargin strips everything up to each leading "|", and toWords encodes the entropy
            // with the passphrase and the "conveyor" label, the same label loadRootEntropy later
            // passes to RootEntropy.parse.
            defaultsFile.writeText("""
                |# Your private root key, from which all other generated keys are deterministically derived.
                |app.signing-key = "${entropy.toWords(passphrase, "conveyor")}"
                |
                |# Credentials needed for the macOS app approval process.
                |# app.mac.notarization {
                |#   team-id = TODO
                |#   app-specific-password = TODO
                |#   apple-id = "user@host"
                |# }
            """.trimMargin() + System.lineSeparator())

            PrintUtils.printInfo(MimeTypedString.markdown("A fresh Conveyor private key has been created in **${defaultsFile}**${if (passphrase != null) " and encrypted with your passphrase" else ""} - back it up now! All other keys can be derived from this."))
        } else {
            printWarning("You already have a defaults file, leaving it alone.")
            // Config already existed, interpret it in order to obtain the user's master key.
            val userConfig = ConfigFactory.parseFile(defaultsFile.toFile())
            if (!userConfig.hasPath("app.signing-key"))
                throw UserError("Your defaults file is missing a value for app.signing-key, so CSRs cannot be generated.")
            val rootEntropy: String = userConfig.getString("app.signing-key")
            // The command-line passphrase wins, then --no-passphrase means none; only otherwise is
            // the user prompted.
            val passphrase = parent.passphraseFromCLI ?: if (noPassphrase) null else askPassphrase("Root key passphrase (press enter for none): ")
            entropy = loadRootEntropy(rootEntropy, passphrase)
        }

        // Both CSRs are written next to the defaults file, with key pairs derived from the root
        // entropy by key type. They are created whether the root key is new or was read from an
        // existing file.
        val appleCSRFile = defaultsFile.parent.resolve("apple.csr")
        if (appleCSRFile.notExists()) {
            val appleKeyPair = entropy.deriveKeyPairFromRoot(CodeSigningKey.Type.APPLE)
            appleCSRFile.writeText(CryptographicFiles.generateCSRForKey("emailAddress=nobody@example.com", appleKeyPair))
            PrintUtils.printInfo(MimeTypedString.markdown("A certificate signing request for Apple has been placed in **${appleCSRFile}** - open https://developer.apple.com/account to convert it into an Apple Distribution certificate."))
        } else {
            printWarning("Skipping $appleCSRFile because it already exists.")
        }

        val windowsCSRFile = defaultsFile.parent.resolve("windows.csr")
        if (windowsCSRFile.notExists()) {
            val windowsKeyPair = entropy.deriveKeyPairFromRoot(CodeSigningKey.Type.WINDOWS)
            windowsCSRFile.writeText(CryptographicFiles.generateCSRForKey(subject, windowsKeyPair))
            PrintUtils.printInfo(MimeTypedString.markdown("A certificate signing request for Windows has been placed in **$windowsCSRFile** - you can supply this to any standard certificate authority to obtain an Authenticode certificate e.g. https://www.digicert.com"))
        } else {
            printWarning("Skipping $windowsCSRFile because it already exists.")
        }
    }

    @CommandLine.Command(
        name = "passphrase",
        description = ["Change the passphrase used to encrypt the root key."]
    )
    /**
     * Reads the root key with the current passphrase and writes it back encoded with the new one.
     * A wrong current passphrase makes loadRootEntropy throw before anything is written, leaving
     * the file unchanged.
     */
    fun changePassphrase(
        @CommandLine.Option(
            names = ["--file", "-f"],
            description = ["Path to the .conf holding your app.signing-key data."],
            paramLabel = "FILE"
        )
        keyFilePath: Path? = null
     ) {
        printWarning(
            """
            This command doesn't change any passphrases on HSMs or key store files, but they must all match.
            You may need to change the password on your other key stores too.""".trimIndent()
        )
        val defaultsPath = keyFilePath ?: parent.defaultsPath
        verify(defaultsPath.exists(), "You don't have a user defaults file in $defaultsPath")
        val config: Config = ConfigFactory.parseFile(defaultsPath.toFile(),
            // Exec includes are ignored while reading the file.
            ConfigParseOptions.defaults().setIncluder(ExecIncluder(ExecIncluder.Mode.IGNORE))
        )
        val keyPath = "app.signing-key"
        verify(config.hasPath(keyPath), "No app.signing-key setting is found in your user defaults file.")
        // The current passphrase is always prompted for here, even when one was given on the
        // command line.
        val currentPassphrase: String? = askPassphrase("Enter current passphrase or press enter for none: ")
        val rootEntropy: String = config.getString(keyPath)
        val entropy = loadRootEntropy(rootEntropy, currentPassphrase)

        var newPassphrase: String? = askPassphrase("Enter the new passphrase or press enter for none: ")
        // A null answer means no passphrase, so the key is written without one and no confirmation
        // is asked.
        if (newPassphrase != null) {
            val newPassphrase2 = askPassphrase("Enter the new passphrase again: ")
            verify(newPassphrase == newPassphrase2, "The two passphrases didn't match.")
        }

        // Do an in-place edit of the configuration file.
        val configDoc = ConfigDocumentFactory.parseFile(defaultsPath.toFile())
        // The same "conveyor" label is used so that loadRootEntropy can parse the result.
        val newEntropy = entropy.toWords(newPassphrase, "conveyor")
        // The key value is wrapped in quotes because withValueText takes raw HOCON text, and
        // rendering a ConfigDocument keeps the rest of the file's comments and layout.
        val newConfig = configDoc.withValueText(keyPath, "\"$newEntropy\"").render()
        defaultsPath.writeText(newConfig)

        printInfo("Passphrase changed.")
    }

    /**
     * Parses the stored word string back into RootEntropy. A UserError is rethrown unchanged and a
     * missing passphrase becomes a UserError; any other exception propagates as is.
     */
    private fun loadRootEntropy(rootEntropy: String, currentPassphrase: String?): RootEntropy =
        try {
            RootEntropy.parse(rootEntropy, currentPassphrase, "conveyor")
        } catch (e: UserError) {
            throw e
        } catch (e: CryptographicFiles.PasswordRequiredException) {
            // A missing passphrase is reported as a user error.
            throw UserError(e)
        }

    @CommandLine.Command(name = "export", description = ["Export all the derived private keys to formats importable by other tools."])
    fun export(
        @CommandLine.Option(
            names = ["-o", "--output-path"],
            description = ["The directory in which to place the files."],
            defaultValue = "."
        )
        outputPath: Path
    ) {
        // The derived keys need the root key, so obtain its passphrase first.
        parent.maybeAskForPassphrase(parent.config)

        // The shell is rooted at the output directory, which is created if needed. use closes it
        // after the four exporters run in order: PKCS#12, then the Windows PEM key, then the
        // SPARKLE key, then the GPG key.
        Shell(outputPath.createDirectories()).use { shell ->
            exportApplePKCS12Key(shell)
            exportPemKey(shell, CodeSigningKey.Type.WINDOWS)
            exportSparkleKey(shell)
            exportGPGKey(shell)
        }
    }

    /**
     * Writes apple.p12 holding the derived APPLE private key and its certificate chain, protected
     * with the password "conveyor". It returns early with a warning when app.mac is absent, and
     * skips the file if it already exists.
     */
    private fun exportApplePKCS12Key(shell: Shell) {
        val appleKeyPair = parent.config.signingKey.deriveKeyPairFromRoot(CodeSigningKey.Type.APPLE)
        val mac = parent.config.mac ?: return println(Notice.Warning("Not exporting Mac keys because your app.mac config section is deleted."))
        val p12path = with(shell) { dir() / "apple.p12" }
        if (p12path.exists()) {
            printInfo("Skipping $p12path because it already exists.")
            return
        }
        Logger.info { "Exporting Apple keys to PKCS12: $p12path" }
        // With a real certificate, the configured file must hold exactly one certificate, because
        // single() throws on zero or several. With a self-signed setup, the chain comes from the
        // X509SigningKey built by CodeSigningKey.loadFrom.
        val chain: Array<X509Certificate> = if (!mac.isSelfSigned) {
            arrayOf(CryptographicFiles.loadCertificatesFrom(mac.certificateAsPath, null).single())
        } else {
            (CodeSigningKey.loadFrom(mac, parent.config.signingKey, CodeSigningKey.Type.APPLE, null) as X509SigningKey).certificates.toTypedArray()
        }
        val entry = KeyStore.PrivateKeyEntry(appleKeyPair.private, chain)
        CryptographicFiles.saveToPKCS12(p12path, "conveyor", true, arrayOf(entry))
    }

    /**
     * Writes gpg.key from the PGP key pair, using the root key's creation date and the linux
     * section's contact email to build the signer. It warns and returns when app.linux is absent.
     */
    private fun exportGPGKey(shell: Shell) {
        val gpg = "gpg.key"
        if (!shell.exists(gpg)) {
            val encodedKeyPair = parent.config.signingKey.deriveKeyPairFromRoot(CodeSigningKey.Type.PGP)
            val gpgKey = PGPSigningKey(encodedKeyPair, parent.config.signingKey.creationDate)
            val linux = parent.config.linux ?: return println(Notice.Warning("Not exporting the GPG key because your app.linux config section is deleted."))
            shell.write(gpg, gpgKey.signer(linux.contactEmail).privateKeyBytes)
        } else {
            printInfo("Skipping $gpg because it already exists.")
        }
    }

    private fun exportSparkleKey(shell: Shell) {
        val sparkleKey = "sparkle.key"
        if (!shell.exists(sparkleKey)) {
            val encodedKeyPair = parent.config.signingKey.deriveKeyPairFromRoot(CodeSigningKey.Type.SPARKLE)
            // The stored private value is the SHA-512 digest of the raw EdEC private key bytes, so
            // it is 64 bytes long. bytes.get() throws if the key exposes no raw bytes.
            val privateKeyBytes = (encodedKeyPair.private as EdECPrivateKey).bytes.get().let {
                HashShortcuts.sha512(it)
            }
            check(privateKeyBytes.size == 64)
            val publicKeyBytes = CurvePoints.encodeRaw(encodedKeyPair.public as EdECPublicKey)
            check(publicKeyBytes.size == 32)
            // The file holds 64 private bytes followed by 32 public bytes, 96 bytes in total,
            // encoded by the shell's base64 helper.
            shell.write(sparkleKey, shell.base64(privateKeyBytes + publicKeyBytes))
        } else {
            printInfo("Skipping $sparkleKey because it already exists.")
        }
    }

    /**
     * Writes the derived private key for the given type as armoured text with a "PRIVATE KEY"
     * label, for example WINDOWS gives windows.key.
     */
    private fun exportPemKey(shell: Shell, type: CodeSigningKey.Type) {
        val base = type.name.lowercase()
        val fileName = "$base.key"
        val file = shell.path(fileName)
        if (!file.notExists()) {
            printInfo("Skipping $fileName because it already exists.")
            return
        }
        val pair = parent.config.signingKey.deriveKeyPairFromRoot(type)
        Logger.info { "Exporting Windows keys to PEM: $fileName" }
        val armoured = DelimitedBase64("PRIVATE KEY", pair.private.encoded).toASCII()
        shell.write(fileName, armoured)
    }
}
