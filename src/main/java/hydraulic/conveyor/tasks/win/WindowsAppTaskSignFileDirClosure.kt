/*
 * Signs a copy of the given file placed in the cache directory it is passed, so the source file is
 * left unchanged. A single warning is printed if signing takes more than five seconds.
 */
package hydraulic.conveyor.tasks.win

import hydraulic.app.printables.PrintUtils
import java.nio.file.Files
import java.nio.file.Path
import kotlin.io.path.div
import net.jsign.AuthenticodeSigner
import net.jsign.Signable
import org.tinylog.kotlin.Logger

internal class WindowsAppTaskSignFileDirClosure(
    val signable: Path,
    val tsa: String, val signer: AuthenticodeSigner
) : (Path) -> Unit {
    override fun invoke(cacheDir: Path) {
        Logger.debug { "Signing ${signable.fileName}, timestamped by $tsa" }
        // Files.copy without options throws if the target already exists, so cacheDir must not
        // already hold this file name.
        val toSign = cacheDir.div(signable.fileName)
        Files.copy(signable, toSign)
        val startMillis = System.currentTimeMillis()
        signer.sign(Signable.of(toSign.toFile()))
        val endMillis = System.currentTimeMillis()
        val took = endMillis - startMillis
        // The duration is shown in seconds with two decimals; for example, 7300 ms prints as 7.30.
        if (took > 5000) {
            PrintUtils.warnOnce(
                "HSM or timestamping server $tsa is extremely slow (took %.2f seconds to sign). Try setting a different TSA in app.windows.timestamping-server."
                    .format(took / 1000.0)
            )
        }
    }
}
