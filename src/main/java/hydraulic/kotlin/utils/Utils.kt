package hydraulic.kotlin.utils

import java.lang.reflect.ParameterizedType
import java.lang.reflect.Type
import java.nio.ByteBuffer
import java.nio.channels.FileChannel
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardCopyOption
import kotlin.io.path.isDirectory
import kotlin.io.path.isRegularFile
import kotlin.io.path.listDirectoryEntries

/** A [Type] that also carries the Kotlin type it stands for, so readers taking it can infer their result type. */
interface TypedType<out T> : Type {
    val javaType: Type
}

private class TypedTypeImpl<T>(override val javaType: Type) : TypedType<T> {
    override fun getTypeName(): String = javaType.typeName
    override fun toString() = javaType.toString()
}

/** Super type token: subclass it anonymously to capture the first type argument at runtime. */
abstract class TypeHolder<T, X> {
    /**
     * TypeHolder must be subclassed directly with a concrete first argument. Otherwise the generic
     * superclass is not a ParameterizedType and this cast throws when the object is built.
     */
    val type: TypedType<T> = TypedTypeImpl((javaClass.genericSuperclass as ParameterizedType).actualTypeArguments[0])
}

fun assertExists(p: Path, message: String): Path {
    check(Files.exists(p)) { "$p does not exist: $message" }
    return p
}

fun assertIsDirectory(p: Path) = check(p.isDirectory()) { "$p is not a directory" }

fun Path.assertIsFile() = check(isRegularFile()) { "$this is not a file" }

/** Copies a classpath resource, named as [Class.getResourceAsStream] takes it, to [dest], replacing it. */
fun copyResourceTo(clazz: Class<*>, resource: String, dest: Path) {
    val stream = checkNotNull(clazz.getResourceAsStream(resource)) { "Resource $resource is missing from the classpath" }
    stream.use { Files.copy(it, dest, StandardCopyOption.REPLACE_EXISTING) }
}

/** The only entry of this directory. */
fun Path.getSingleEntry(): Path = listDirectoryEntries().singleOrNull() ?: error("Expected exactly one entry in $this")

val Path.singleEntry: Path
    @JvmName("singleEntryOf") get() = getSingleEntry()

fun FileChannel.readToByteBuffer(): ByteBuffer {
    // Throws ArithmeticException for files of 2 GiB or more, since one ByteBuffer can't hold them.
    val buffer = ByteBuffer.allocate(Math.toIntExact(size()))
    // Positional reads leave the channel's own position alone. The loop stops when the buffer is
    // full or at end of file (-1), and the flip then limits the buffer to the bytes actually read.
    while (buffer.hasRemaining() && read(buffer, buffer.position().toLong()) >= 0) Unit
    return buffer.flip()
}

fun Path.readToByteBuffer(): ByteBuffer = ByteBuffer.wrap(Files.readAllBytes(this))
