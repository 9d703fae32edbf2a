/*
 * Formats one debug line with an APPX digest tag and its digest as hex.
 */
package hydraulic.conveyor.win

import hydraulic.kotlin.utils.text.toHexString

internal class MSIXBuilderAppxHashesWriteClosure(private val sig: String, private val hash: ByteArray) : () -> String {
    override fun invoke(): String {
        return "MSIX signature digest $sig = ${hash.toHexString()}"    
    }
}
