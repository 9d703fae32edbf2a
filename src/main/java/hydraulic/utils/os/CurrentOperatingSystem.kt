/*
 * Reports whether the JVM's os.name property begins with "Windows".
 */
package hydraulic.utils.os

object CurrentOperatingSystem {
    fun isRunningOnWindows() = System.getProperty("os.name").startsWith("Windows")
}
