package hydraulic.conveyor.tasks.jvm

import java.nio.file.Path
import java.util.jar.JarFile
import java.util.zip.ZipFile

/** Calls the block with a handle to this file opened as a JAR with multi-release awareness. */
inline fun <T> Path.readJar(forJavaVersion: Runtime.Version, block: (JarFile) -> T): T {
    // Signatures are not verified, and the JAR is closed even if the block throws.
    return JarFile(toFile(), false, ZipFile.OPEN_READ, forJavaVersion).use(block)
}
