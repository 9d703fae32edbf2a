/*
 * Declares read-only JVM packaging settings: one GUI launcher plus optional CLI launchers, each
 * giving per-machine options, alongside JVM-wide flags, modules and macOS plist text.
 */
package hydraulic.conveyor.config.views

import dev.hydraulic.types.machines.Machine

interface IJVMConfig {
    val gui: Launcher
    /**
     * The nullable type lets implementations report absent CLI launchers separately from an empty
     * list.
     */
    val cli: List<Launcher>?

    fun getOptions(forMachine: Machine): Set<String>
    val systemProperties: Map<String, String>

    val constantAppArguments: List<String>
    val jlinkFlags: List<String>

    val modules: Set<String>
    val fileEncoding: String?
    val mac: Mac
    val stripDebugInfo: Boolean
    val unwantedJDKFiles: List<String>
    val extractNativeLibraries: Boolean

    interface Launcher {
        val mainClass: String?
        val exeName: String?
        val classPath: List<String>
        val console: Boolean?
        fun getOptions(forMachine: Machine): Set<String>
    }

    interface Mac {
        val plist: String
    }
}
