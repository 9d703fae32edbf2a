/*
 * Signs macOS bundles by walking nested bundles depth-first, signing each Mach-O file through a
 * native function called via the foreign linker, then generating the resource seals and signing
 * the main executable. The native signer calls back into the JVM through an upcall stub bound to
 * CMSSigningCallback, which builds a timestamped CMS signature over the code directory and records
 * the per-architecture CD hashes in a shared map. signFileLocked clears that map before each
 * native call and copies it afterwards, so every native call runs under LibMacSigning.lock. Native
 * strings and buffers are allocated in LibMacSigning.scope. close only sets a flag, which is
 * checked before each file is signed.
 */
package hydraulic.conveyor.mac

import com.typesafe.config.ConfigObject
import dev.hydraulic.types.machines.CPUArchitecture
import hydraulic.app.printables.printWarning
import hydraulic.cryptography.asPEM
import hydraulic.conveyor.config.models.X509SigningKey
import hydraulic.cryptography.CMSMessageSigner
import hydraulic.cryptography.TimestampServer
import hydraulic.cryptography.getSubjectNameComponent
import hydraulic.cryptography.sha1
import hydraulic.kotlin.utils.text.joinToLines
import hydraulic.kotlin.utils.text.splitToLineList
import hydraulic.kotlin.utils.text.toHexString
import hydraulic.progress.ProgressEmitter
import hydraulic.progress.ProgressReport
import hydraulic.shell.Shell
import hydraulic.types.progress.Progress
import hydraulic.utils.error.UserError
import hydraulic.utils.os.CurrentOperatingSystem
import hydraulic.utils.text.ComparableVersion
import java.lang.invoke.MethodHandle
import java.lang.invoke.MethodHandles
import java.net.URI
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.Paths
import java.security.MessageDigest
import java.security.PrivateKey
import java.security.cert.X509Certificate
import java.util.Base64
import java.util.HashMap
import jdk.incubator.foreign.Addressable
import jdk.incubator.foreign.CLinker
import jdk.incubator.foreign.CLinker.C_INT
import jdk.incubator.foreign.CLinker.C_POINTER
import jdk.incubator.foreign.FunctionDescriptor
import jdk.incubator.foreign.MemoryAddress
import jdk.incubator.foreign.MemorySegment
import jdk.incubator.foreign.ResourceScope
import kotlin.concurrent.withLock
import kotlin.io.path.exists
import kotlin.io.path.isReadable
import kotlin.io.path.writeText
import kotlin.reflect.jvm.javaMethod
import kotlin.text.Charsets
import org.jetbrains.annotations.VisibleForTesting
import org.tinylog.kotlin.Logger

/**
 * minMacOSVersion only decides whether CMS algorithm protection is used; with the default of
 * 10.14.0 it is off.
 */
class MacBundleSigner(
    private val signingKey: X509SigningKey,
    private val minMacOSVersion: ComparableVersion = ComparableVersion("10.14.0")
) : AutoCloseable {

    private val privateKey: PrivateKey = signingKey.keyPair.private
    /**
     * singleOrNull yields null for zero certificates or for two or more, so both cases raise the
     * same UserError.
     */
    private val developerCertificate: X509Certificate = signingKey.certificates.singleOrNull()
        ?: throw UserError("The Apple certificates file either doesn't contain a certificate or contains more than one. It should contain only the developer certificate, not any Apple intermediates or roots.")

    /**
     * The same digest is kept twice: as hex text for resource seals, and as a raw 20-byte native
     * buffer passed to every native signing call.
     */
    private val developerCertificateSHA1: String = sha1(developerCertificate.encoded).toHexString()
    private val developerCertificateSHA1Ptr = byteArrayToScope(sha1(developerCertificate.encoded))

    /**
     * Equal subject and issuer counts as self-signed; this decides both the certificate chain and
     * the seal identifier.
     */
    private val selfSigned = developerCertificate.subjectX500Principal == developerCertificate.issuerX500Principal

    /**
     * A self-signed certificate travels alone; otherwise the two certificates from
     * AppleCertificateUtilities.getPath are placed before the developer certificate.
     */
    private val cmsSigningCallback = if (selfSigned) {
        CMSSigningCallback(privateKey, listOf(developerCertificate), minMacOSVersion)
    } else {
        val path = AppleCertificateUtilities.getPath(developerCertificate)
        val middle = path.first as X509Certificate
        val top = path.second as X509Certificate
        CMSSigningCallback(privateKey, listOf(middle, top, developerCertificate), minMacOSVersion)
    }

    /**
     * The stub is created once per signer, and its address is passed to every native call.
     */
    private val signingCBAddress = signingUpcall(LibMacSigning.cLinker, cmsSigningCallback, LibMacSigning.scope)

    private var closed = false

    /**
     * A second close fails the check with IllegalStateException, and signFile refuses to run after
     * close.
     */
    override fun close() {
        check(!closed)
        closed = true
    }

    init {
        if (debugMacSigning)
            Files.createDirectories(Paths.get("/tmp/zsign_debug"))
    }

    /**
     * The entitlements are rendered as plist XML once, with an indent of 4, and reused for every
     * nested bundle and binary.
     */
    fun sign(path: Path, entitlementsPList: ConfigObject, progress: Progress.Consumer) {
        val entitlementsPListXML = entitlementsPList.asApplePList(4)

        if ("com.apple.security.get-task-allow" in entitlementsPList) {
            printWarning("The get-task-allow entitlement will yield an un-notarizable binary.")
        }

        val bundle = MacBundle.from(path)

        Logger.debug { "Signing $path with entitlements $entitlementsPList" }

        // All configured certificates are written as PEM for the native signer, and the finally
        // block deletes the file even when signing throws.
        val certOnDisk = Files.createTempFile(".tmp", ".cer")
        try {
            Logger.trace { "Writing signing certificates to $certOnDisk" }
            certOnDisk.writeText(signingKey.certificates.joinToLines { it.asPEM })
            signBundle(bundle, entitlementsPListXML, certOnDisk, progress)
        } finally {
            Files.delete(certOnDisk)
        }
        if (debugMacSigning) {
            Shell(Path.of(".")).use { sh ->
                sh.rm(".zsign_debug")
            }
        }
    }

    /**
     * Nested bundles are signed first, so their files are final before the outer bundle hashes its
     * resources. For 3 Mach-O files the report maximum is 4: one step per file plus one at the
     * end.
     */
    private fun signBundle(bundle: MacBundle, entitlementsPListXML: String, certOnDisk: Path, progress: Progress.Consumer) {
        // Sign the nested bundles first.
        for (nested in bundle.scanResults.nestedBundles)
            signBundle(nested, entitlementsPListXML, certOnDisk, progress)

        val maxProgress = bundle.scanResults.machOFiles.size + 1L
        val pe = ProgressEmitter(ProgressReport("Sign bundle ${bundle.displayName}", maxProgress, 0), progress)

        // Sign all native code.
        for (macho in bundle.scanResults.machOFiles) {
            // Plain Mach-O files get no Info.plist or CodeResources, and the hashes they return
            // are discarded.
            signFile(macho, entitlementsPListXML, null, makeBinaryID(bundle, macho), null,
                bundle.contentRoot, certOnDisk)
            pe.increment()
        }

        // Generate the Contents/_CodeSignature/CodeResources file. This is done after the native code has been
        // signed, so the resource hashes cover the signed files.

        // With a self-signed certificate the resource seals carry the certificate's SHA-1 as an identifier,
        // unless that is forced off.
        val forcedNonSelfSignedSeals = selfSigned && forceNonSelfSignedResourceSeals
        // Only a self-signed certificate that is not forced off yields the SHA-1 hex; every other
        // case passes null.
        val dataToUniquelyIdentifyTheSigningIdentity: String? = when {
            forcedNonSelfSignedSeals -> null
            selfSigned -> developerCertificateSHA1
            else -> null
        }
        val codeResources = bundle.generateCodeResources(dataToUniquelyIdentifyTheSigningIdentity)
        bundle.codeResources = codeResources

        // Sign the exe and inject the resources XML as a special slot.
        if (bundle.exe.isReadable()) {
            // The per-architecture CD hashes of the main executable are stored on the bundle. If
            // the executable is unreadable, they are left unset.
            bundle.codeDirectoryHashes = signFile(bundle.exe, entitlementsPListXML, bundle.infoPList, bundle.bundleID,
                codeResources, bundle.contentRoot, certOnDisk)
        } else {
            Logger.debug("Bundle EXE is not readable (${bundle.exe})")
        }

        bundle.commonName = developerCertificate.getSubjectNameComponent("CN")

        // Done.
        pe.increment()
    }

    /**
     * Example: bundle ID com.example.app with file "libFoo Bar.dylib" becomes "libFooBar.dylib"
     * after filtering, then "libfoobar.dylib" when lowercased, and finally
     * com.example.app.libfoobar.
     */
    private fun makeBinaryID(bundle: MacBundle, macho: Path): String {
        return bundle.bundleID + "." + macho.fileName.toString()
            .filter { it.isLetterOrDigit() || it == '-' || it == '_' || it == '.' }
            .lowercase()
            .removeSuffix(".dylib")
            .removeSuffix(".jnilib")
    }

    /**
     * Kotlin's toByteArray encodes as UTF-8, so the digest covers the UTF-8 bytes of the string.
     */
    private fun hashString(algorithm: String, value: String): ByteArray {
        val md = MessageDigest.getInstance(algorithm)
        return md.digest(value.toByteArray())
    }

    private fun signFile(
        machO: Path,
        entitlementsPListXML: String,
        infoPList: String?,
        bundleID: String?,
        codeResources: String?,
        bundleRoot: Path,
        certOnDisk: Path
    ): Map<CPUArchitecture, String> {
        check(!closed)
        // Calls into the native signing library are serialised.
        LibMacSigning.lock.withLock {
            return signFileLocked(machO, certOnDisk, entitlementsPListXML, infoPList, bundleID, codeResources, bundleRoot)
        }
    }

    /**
     * Every string is copied into LibMacSigning.scope, so this memory outlives the call and grows
     * with each file signed.
     */
    private fun signFileLocked(machO: Path, certOnDisk: Path, entitlementsPListXML: String, infoPList: String?, bundleID: String?, codeResources: String?, bundleRoot: Path): Map<CPUArchitecture, String> {
        val machOStr = toNativePath(machO)
        val certOnDiskStr = toNativePath(certOnDisk)

        // The zero address stands in for optional arguments that are absent.
        val nullPtr = MemoryAddress.ofLong(0)
        val machOPtr = CLinker.toCString(machOStr, LibMacSigning.scope)
        val certOnDiskPtr = CLinker.toCString(certOnDiskStr, LibMacSigning.scope)
        // The private key never goes to disk; signatures come from the upcall, which holds the
        // key.
        val keyOnDiskPtr = CLinker.toCString("", LibMacSigning.scope)
        val entitlementsPtr = CLinker.toCString(entitlementsPListXML, LibMacSigning.scope)
        var infoPlistSHA1Ptr = nullPtr
        var infoPlistSHA256Ptr = nullPtr

        // Only the main executable gets an Info.plist, and its hashes are passed as raw 20-byte
        // and 32-byte buffers.
        if (infoPList != null) {
            infoPlistSHA1Ptr = byteArrayToScope(hashString("SHA-1", infoPList))
            infoPlistSHA256Ptr = byteArrayToScope(hashString("SHA-256", infoPList))
        }
        val bundleIDPtr: Addressable = if (bundleID != null) CLinker.toCString(bundleID, LibMacSigning.scope) else nullPtr
        val codeResourcesPtr: Addressable = if (codeResources != null) CLinker.toCString(codeResources, LibMacSigning.scope) else nullPtr

        Logger.trace { "Signing $machO with bundle ID $bundleID" }

        // Clearing the map first means the returned map holds only this file's hashes, one per
        // architecture for which the upcall ran.
        this.cmsSigningCallback.lastCDHashes.clear()

        // The file mode is read before signing and restored after a successful call; a failing
        // return code throws before the chmod.
        Shell(Path.of(".")).use { sh ->
            val savedMachOMode = sh.readMode(machO)
            // invokeExact needs argument and return types that match the handle exactly, hence the
            // address() calls and the Int cast.
            val rc = LibMacSigning.signMachOHandle.invokeExact(
                machOPtr.address(),
                certOnDiskPtr.address(),
                keyOnDiskPtr.address(),
                entitlementsPtr.address(),
                infoPlistSHA256Ptr.address(),
                infoPlistSHA1Ptr.address(),
                bundleIDPtr.address(),
                codeResourcesPtr.address(),
                developerCertificateSHA1Ptr.address(),
                signingCBAddress,
            ) as Int
            if (rc == -3) {
                // The binary doesn't have enough header padding to hold the signature.
                throw UserError("Signing Mac binary ${machO.fileName} failed. Please ensure the binary was linked using the `-headerpad 0xFF` flag to Apple's ld.")
            }
            if (rc != 0)
                throw Exception("Signing ${machO.fileName} failed, please consult logs " +
                        " for more info ($rc).")
            Logger.trace { "Signed $machO in $bundleRoot" }
            sh.chmod(machO, savedMachOMode, emptySet())
        }

        // Return the CDhash(es) so bundle signing knows what to put in the code resources file.
        return this.cmsSigningCallback.lastCDHashes.toMap()
    }

    /**
     * The allocation is tied to the shared scope rather than to the call, so the bytes stay valid
     * for as long as that scope lives.
     */
    private fun byteArrayToScope(array: ByteArray): MemoryAddress {
        val memSegment = MemorySegment.allocateNative(array.size.toLong(), LibMacSigning.scope)
        memSegment.asByteBuffer().put(array)
        return memSegment.address()
    }

    /**
     * The descriptor mirrors generateCMS: an int return and seven parameters, with pointers for
     * the addresses and ints for the sizes.
     */
    private fun signingUpcall(cLinker: CLinker, cmsSigningCallback: CMSSigningCallback, scope: ResourceScope): MemoryAddress {
        val methodHandle = cmsSigningCallback.handle
        val fd = FunctionDescriptor.of(
            C_INT,
            C_POINTER, C_INT, C_POINTER, C_INT, C_POINTER, C_POINTER, C_INT
        )
        return cLinker.upcallStub(methodHandle, fd, scope)
    }

    /**
     * require throws IllegalArgumentException for a missing file. On Windows, C:\a\b becomes
     * \\?\C:\a\b.
     */
    private fun toNativePath(path: Path): String {
        val absolutePath = path.toAbsolutePath()
        require(absolutePath.exists())
        var pathStr = absolutePath.toString()
        // Use the extended-length path prefix on Windows to avoid the MAX_PATH limit.
        if (CurrentOperatingSystem.isRunningOnWindows())
            pathStr = "\\\\?\\$pathStr"
        return pathStr
    }

    /**
     * This object is shared by every native call from its signer, and the lock serialises access
     * to lastCDHashes.
     */
    private class CMSSigningCallback(
        private val privateKey: PrivateKey,
        private val certs: List<X509Certificate>,
        private val minMacOSVersion: ComparableVersion
    ) {
        /**
         * The timestamp server can be overridden with the conveyor.apple-timestamp-server system
         * property.
         */
        private val timestamper = TimestampServer(URI.create(System.getProperty("conveyor.apple-timestamp-server", "http://timestamp.apple.com/ts01")), null)
        private val minMacOSForCMSAlgoProtection = ComparableVersion("11")
        val lastCDHashes = HashMap<CPUArchitecture, String>()
        /**
         * Example: the default 10.14.0 is below 11, so protection is off; a minimum of 12.0 turns
         * it on.
         */
        private val useCMSAlgorithmProtection = minMacOSVersion >= minMacOSForCMSAlgoProtection

        init {
            Logger.debug { "CMS algorithm protection enabled: $useCMSAlgorithmProtection" }
        }

        // Upcall from the native signer: signs the code directory slot with a timestamped CMS signature, writes it
        // to the output buffer and returns its size, or 0 on failure.
        fun generateCMS(codeDirectorySlot: MemoryAddress, codeDirectorySlotSize: Int,
                        cdHashesPList: MemoryAddress, cdHashesPListSize: Int,
                        archStr: MemoryAddress,
                        out: MemoryAddress, outSize: Int): Int = try {
            // The require checks throw inside the try, so bad sizes reach the native side as a
            // return of 0, not as an exception.
            require(codeDirectorySlotSize > 0)
            require(cdHashesPListSize > 0)
            require(outSize > 0)
            // The segments wrap native memory owned by the caller, using the global scope so that
            // no JVM scope closes them.
            val cds = codeDirectorySlot.asSegment(codeDirectorySlotSize.toLong(), ResourceScope.globalScope())
            val hashesPList = cdHashesPList.asSegment(cdHashesPListSize.toLong(), ResourceScope.globalScope())
            val outCms = out.asSegment(outSize.toLong(), ResourceScope.globalScope())

            val cms = CMSMessageSigner(privateKey, certs, timestamper)
            // The whole hashes plist is embedded as a signed attribute, so the signature also
            // covers every architecture's CD hash.
            cms.addSignedAttribute("1.2.840.113635.100.9.1", hashesPList.toByteArray())
            cms.setAlgorithmProtection(useCMSAlgorithmProtection)

            // The first CD hash sits base64-encoded on line 10 of the hashes plist; remember it in hex.
            val plistXML = String(hashesPList.toByteArray(), Charsets.UTF_8)
            val cdhash = Base64.getDecoder().decode(plistXML.splitToLineList()[10].trim()).toHexString()
            val arch = CLinker.toJavaString(archStr)
            Logger.trace { "CDHash for $arch is $cdhash" }
            // An architecture name that CPUArchitecture.from does not recognise fails the !!
            // check, which is caught and returns 0.
            val buildArch = CPUArchitecture.from(arch)
            lastCDHashes[buildArch!!] = cdhash

            val signatureBits = cms.sign(cds.toByteArray(), true)

            // The native side sets the output capacity; a larger signature fails here instead of
            // overrunning the buffer.
            check(signatureBits.size <= outSize) { "Not enough signature space: ${signatureBits.size} > $outSize" }

            outCms.copyFrom(MemorySegment.ofArray(signatureBits))

            Logger.trace { "Generated CMS signature of ${signatureBits.size} bytes" }
            // Return the size of the signature.
            signatureBits.size
        } catch (t: Throwable) {
            // Because this is an upcall, no exception may cross into native code; every failure is
            // logged and becomes 0.
            Logger.error(t, "Failed to generate timestamped CMS signature")
            0
        }

        /**
         * Binding to this removes the receiver, so the handle takes exactly the seven arguments
         * the upcall descriptor declares.
         */
        val handle: MethodHandle =
            MethodHandles.lookup().unreflect(this::generateCMS.javaMethod).bindTo(this)
    }

    /**
     * This flag only has an effect for self-signed certificates, where it makes the resource seals
     * carry a null identifier.
     */
    @VisibleForTesting
    internal var forceNonSelfSignedResourceSeals = false
}
