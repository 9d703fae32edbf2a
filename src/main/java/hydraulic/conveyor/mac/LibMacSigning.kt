/*
 * Binds a native signing library through the incubator foreign-function API. Initialising the
 * object loads the library, registers a Kotlin upcall as the library's log sink, and builds
 * downcall handles for its Mach-O signing and dylib-injection entry points. The upcall stub lives
 * in a shared scope that the object keeps open. Each injection holds the object's lock and
 * allocates its C strings in a confined scope that closes when the call finishes. injectMacDylib
 * turns the native return code into either the target path or an exception.
 */
package hydraulic.conveyor.mac

import hydraulic.utils.error.UserError
import java.lang.invoke.MethodHandle
import java.lang.invoke.MethodHandles
import java.lang.invoke.MethodType
import java.nio.file.Path
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock
import kotlin.io.path.absolutePathString
import jdk.incubator.foreign.CLinker
import jdk.incubator.foreign.FunctionDescriptor
import jdk.incubator.foreign.MemoryAddress
import jdk.incubator.foreign.ResourceScope
import jdk.incubator.foreign.SymbolLookup
import kotlin.reflect.jvm.javaMethod
import org.tinylog.kotlin.Logger

/** Low-level JNI-like bindings to a tiny C wrapper around libmacsigning, using Panama `jdk.incubator.foreign`. */
internal object LibMacSigning {
    /**
     * injectMacDylib holds this lock around each native call, so injections made through it never
     * run at the same time.
     */
    val lock = ReentrantLock()

    /**
     * This scope is never closed here, so the upcall stub allocated in it stays valid for the life
     * of the process. A NoClassDefFoundError here means the incubator module is absent, and it is
     * rethrown with setup hints.
     */
    val scope = try {
        ResourceScope.newSharedScope()
    } catch (e: NoClassDefFoundError) {
        throw IllegalStateException("Cannot load Panama. Make sure you're using the HDK and you have these VM arguments set: --add-modules jdk.incubator.foreign --enable-native-access=ALL-UNNAMED -Djava.library.path=<checkout>/product/modules/hydraulic.conveyor/src/main/unbundled")
    }
    val cLinker: CLinker = CLinker.getInstance()

    /**
     * Initialisers run from top to bottom, so the library is loaded before symbolLookup below is
     * created.
     */
    init {
        System.loadLibrary("macsigning")
    }

    // Must be created after the native library is loaded.
    private val symbolLookup = SymbolLookup.loaderLookup()

    init {
        // Set up the logging callback function. We use trace level to avoid spamming up the conveyor
        // output too much.
        val javaLoggingCallback = ::logMessageFromCPP
        // The upcall descriptor void(pointer) must match logMessageFromCPP's single MemoryAddress
        // parameter.
        val mh = MethodHandles.lookup().unreflect(javaLoggingCallback.javaMethod)
        val voidCPointer = FunctionDescriptor.ofVoid(CLinker.C_POINTER)
        val logFnPtr: MemoryAddress = cLinker.upcallStub(mh, voidCPointer, scope)

        val voidPointerIntDesc =
            FunctionDescriptor.ofVoid(CLinker.C_POINTER, CLinker.C_INT)
        val voidPointerIntMt = MethodType.methodType(Void.TYPE, MemoryAddress::class.java, Int::class.java)
        // The native side receives 4 when DEBUG_MAC_SIGNING is set and 3 otherwise.
        val logLevel = if (debugMacSigning) 4 else 3
        // Optional.get throws NoSuchElementException if the library does not export this symbol,
        // which aborts object initialisation.
        val enableFn = cLinker.downcallHandle(symbolLookup.lookup("enable_logging").get(), voidPointerIntMt, voidPointerIntDesc)
        enableFn.invoke(logFnPtr, logLevel)
    }

    /**
     * C strings travel as plain pointers. This alias only marks which pointer arguments carry
     * strings.
     */
    private val C_STRING = CLinker.C_POINTER

    /**
     * The int result comes from ten pointer arguments. The MethodType must line up with the
     * descriptor position by position, C_POINTER with MemoryAddress, or handle creation fails.
     */
    val signMachOHandle: MethodHandle = run {
        val address: MemoryAddress = symbolLookup.lookup("sign_macho_file").get()
        val signMachODescriptor =
            FunctionDescriptor.of(
                CLinker.C_INT,

                C_STRING,
                C_STRING,
                C_STRING,
                C_STRING,
                CLinker.C_POINTER,
                CLinker.C_POINTER,

                C_STRING,
                C_STRING,
                C_STRING,
                CLinker.C_POINTER
            )
        val signMachOMethodType: MethodType = MethodType.methodType(
            Int::class.java,

            MemoryAddress::class.java,
            MemoryAddress::class.java,
            MemoryAddress::class.java,
            MemoryAddress::class.java,
            MemoryAddress::class.java,
            MemoryAddress::class.java,

            MemoryAddress::class.java,
            MemoryAddress::class.java,
            MemoryAddress::class.java,
            MemoryAddress::class.java
        )
        cLinker.downcallHandle(address, signMachOMethodType, signMachODescriptor)
    }

    /**
     * The C bool is passed as a C int. injectMacDylib sends 1 or 0.
     */
    val injectDylibHandle: MethodHandle = run {
        val address = symbolLookup.lookup("inject_dylib").get()
        // int inject_dylib(const char* file, const char* dylib_path, bool weak)
        val descriptor =
            FunctionDescriptor.of(CLinker.C_INT, C_STRING, C_STRING, CLinker.C_INT)

        val methodType: MethodType = MethodType.methodType(
            Int::class.java,
            MemoryAddress::class.java,
            MemoryAddress::class.java,
            Int::class.java
        )
        cLinker.downcallHandle(address, methodType, descriptor)
    }
}

// The libmacsigning code has its own lower level output, which can be quite verbose and noisy. We make
// that lower output only turn on when this env var is set.
internal val debugMacSigning = System.getenv("DEBUG_MAC_SIGNING") != null

@Suppress("unused")
fun logMessageFromCPP(pszMessage: MemoryAddress) {
    // Native logging is enabled at level 3 even without the env var, so messages still arrive here
    // and are dropped.
    if (debugMacSigning) {
        val s = CLinker.toJavaString(pszMessage)
        // The last character of each native message is removed before it is logged at trace level.
        Logger.trace("libmacsigning: ${s.dropLast(1)}")
    }
}

// Returns into if successful.
fun injectMacDylib(into: Path, what: String, weak: Boolean): Path {
    // The confined scope frees both C strings when use exits, after the native call returns or
    // throws, and while the lock is still held.
    return LibMacSigning.lock.withLock {
        ResourceScope.newConfinedScope().use { scope ->
            val cInto = CLinker.toCString(into.absolutePathString(), scope).address()
            val cWhat = CLinker.toCString(what, scope).address()
            val retcode = LibMacSigning.injectDylibHandle.invoke(cInto, cWhat, if (weak) 1 else 0) as Int
            // 0 returns into. -3 becomes a UserError about header padding, and any other code
            // becomes a generic Exception that includes the number.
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
