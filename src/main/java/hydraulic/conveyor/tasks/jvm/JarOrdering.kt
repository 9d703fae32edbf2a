package hydraulic.conveyor.tasks.jvm

import org.apache.commons.compress.archivers.zip.ZipArchiveEntry
import java.lang.module.ModuleReference
import java.nio.file.Path

/** Where [ProcessedJarsTask] puts the native libraries it extracts, one directory per machine. */
internal fun nativeLibsDir(cacheEntry: Path): Path = cacheEntry.resolve("native-libs")

internal fun explicitModuleOrder(a: ModuleReference, b: ModuleReference): Int = a.descriptor().name().compareTo(b.descriptor().name())

/** By name, except that the manifest and its directory come first, where `JarInputStream` looks for them. */
internal fun zipEntryOrder(a: ZipArchiveEntry, b: ZipArchiveEntry): Int =
    compareValuesBy(a, b, { it.name != "META-INF/" }, { it.name != "META-INF/MANIFEST.MF" }, { it.name })
