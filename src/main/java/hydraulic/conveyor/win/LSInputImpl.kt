/*
 * Wraps an in-memory string and a public id as a DOM Load and Save input. Of the getters, only the
 * string data and the public id return non-null values.
 */
package hydraulic.conveyor.win

import java.io.InputStream
import java.io.Reader

import org.w3c.dom.ls.LSInput

/** An [LSInput] that serves in-memory string data under a public id. */
@Suppress("UNUSED_PARAMETER")
internal class LSInputImpl(val id: String, val data: String) : LSInput {
    /**
     * The character and byte streams are null. A parser that takes the first non-null of character
     * stream, byte stream and string data, as DOM Load and Save specifies, therefore reads data.
     */
    override fun getCharacterStream(): Reader? = null
    override fun setCharacterStream(characterStream: Reader?): Unit = TODO("Not yet implemented")
    override fun getStringData(): String = data
    override fun setStringData(stringData: String?): Unit = TODO("Not yet implemented")
    override fun getByteStream(): InputStream? = null
    override fun setByteStream(byteStream: InputStream?): Unit = TODO("Not yet implemented")
    override fun getSystemId(): String? = null
    override fun setSystemId(systemId: String?): Unit = TODO("Not yet implemented")
    override fun getPublicId(): String = id
    override fun setPublicId(publicId: String?): Unit = TODO("Not yet implemented")
    override fun getBaseURI(): String? = null
    override fun setBaseURI(baseURI: String?): Unit = TODO("Not yet implemented")
    override fun getEncoding(): String? = null
    override fun setEncoding(encoding: String?): Unit = TODO("Not yet implemented")
    override fun getCertifiedText(): Boolean = TODO("Not yet implemented")
    override fun setCertifiedText(certifiedText: Boolean): Unit = TODO("Not yet implemented")
}
