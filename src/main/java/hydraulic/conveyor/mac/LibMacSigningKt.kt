@file:JvmName("LibMacSigningKt")

package hydraulic.conveyor.mac

import hydraulic.utils.error.UserError
import java.nio.file.Path
import kotlin.concurrent.withLock
import kotlin.io.path.absolutePathString
import jdk.incubator.foreign.CLinker
import jdk.incubator.foreign.MemoryAddress
import jdk.incubator.foreign.ResourceScope
import org.tinylog.kotlin.Logger

// The libmacsigning code has its own lower level output, which can be quite verbose and noisy. We make
// that lower output only turn on when this env var is set.
internal val debugMacSigning = System.getenv("DEBUG_MAC_SIGNING") != null

@Suppress("unused")
fun logMessageFromCPP(pszMessage: MemoryAddress) {
    if (debugMacSigning) {
        val s = CLinker.toJavaString(pszMessage)
        Logger.trace("libmacsigning: ${s.dropLast(1)}")
    }
}

// Returns into if successful.
fun injectMacDylib(into: Path, what: String, weak: Boolean): Path {
    return LibMacSigning.lock.withLock {
        ResourceScope.newConfinedScope().use { scope ->
            val cInto = CLinker.toCString(into.absolutePathString(), scope).address()
            val cWhat = CLinker.toCString(what, scope).address()
            val retcode = LibMacSigning.injectDylibHandle.invoke(cInto, cWhat, if (weak) 1 else 0) as Int
            when (retcode) {
                0 -> {
                    // Nothing.
                }
                -3 -> throw UserError("There is insufficient space in ${into.fileName} to inject the necessary dylib load commands. Please rebuild with the -headerpad flag (consult the guidebook for more info).")
                else -> {
                    throw Exception("Failed to inject dylib $what into $into [$retcode]")
                }
            }
            into
        }
    }
}
