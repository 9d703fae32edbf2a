/*
 * Escapes one byte of a part name through escapeByte.
 */
package hydraulic.conveyor.win

internal object MSIXBuilderCompanionEscapeFileNameClosure1x1 : (Byte) -> CharSequence {
    override fun invoke(b: Byte): CharSequence = MSIXBuilder.escapeByte(b.toUByte())
}
