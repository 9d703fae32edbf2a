package hydraulic.conveyor.tasks.jvm

import java.nio.file.Path
import java.util.jar.JarFile

inline fun <T> readJar(jar: Path, forJavaVersion: Runtime.Version, block: (JarFile) -> T): T = jar.readJar(forJavaVersion, block)
