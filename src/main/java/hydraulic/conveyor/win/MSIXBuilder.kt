/*
 * Streams an app folder, extra root files and a manifest string into an MSIX zip on one file
 * channel. Each entry's data is written first and its local header back-filled afterwards. Each
 * entry is deflated unless deflating doesn't shrink it, and is hashed per 64 KiB block for the
 * block map. The block map and content types entries follow the content files. With signing data,
 * the bytes so far, the central directory, the content types and the block map are digested,
 * signed through jsign and written as one more entry. The central directory comes last, built from
 * every entry's record in write order.
 */
package hydraulic.conveyor.win

import com.typesafe.config.Config
import com.typesafe.config.ConfigFactory
import hydraulic.conveyor.app.xmlEscapeForAttribute
import hydraulic.progress.IgnoreProgress
import hydraulic.progress.ProgressReport
import hydraulic.progress.indeterminate
import hydraulic.progress.withProgress
import hydraulic.types.progress.Progress
import java.io.InputStream
import java.nio.ByteBuffer
import java.nio.ByteOrder.LITTLE_ENDIAN
import java.nio.channels.FileChannel
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardOpenOption.CREATE
import java.nio.file.StandardOpenOption.READ
import java.nio.file.StandardOpenOption.TRUNCATE_EXISTING
import java.nio.file.StandardOpenOption.WRITE
import java.security.KeyPair
import java.security.MessageDigest
import java.security.cert.X509Certificate
import java.util.Base64
import java.util.concurrent.atomic.AtomicReference
import java.util.zip.CRC32
import java.util.zip.Deflater
import org.bouncycastle.asn1.ASN1Encoding
import org.bouncycastle.asn1.ASN1Integer
import org.bouncycastle.asn1.DERNull
import org.bouncycastle.asn1.DEROctetString
import org.bouncycastle.asn1.DERSequence
import org.bouncycastle.asn1.nist.NISTObjectIdentifiers
import org.bouncycastle.asn1.x509.AlgorithmIdentifier
import org.bouncycastle.asn1.x509.DigestInfo
import org.bouncycastle.cms.CMSSignedData
import org.tinylog.kotlin.Logger

/**
 * Used as the time and date of every entry, so the package bytes never depend on file modification
 * times.
 */
private const val FIXED_DOSTIME: Int = 0x00210800
/**
 * Fixed bytes of a central directory entry before its name. No extra field or comment follows, so
 * 46 plus the name length is the whole entry.
 */
private const val CENTRAL_DIRECTORY_ENTRY_BASE_SIZE = 46
/**
 * Fixed bytes of a local header before its name, so the data starts at offset + 30 + name length.
 */
private const val LOCAL_HEADER_BASE_SIZE = 30
/**
 * Serves as both the read buffer size and the block map block size. Each Block hashes one 64 KiB
 * slice of uncompressed data, and the last slice may be shorter.
 */
private const val BLOCK_SIZE = 64 * 1024

private const val MANIFEST = "AppxManifest.xml"
private const val BLOCK_MAP = "AppxBlockMap.xml"
/**
 * Written under this name unescaped, although escapeFileName would turn its brackets into %5B and
 * %5D.
 */
private const val CONTENT_TYPES = "[Content_Types].xml"
private const val SIGNATURE = "AppxSignature.p7x"

// The APPX subject interface package GUID {0AC5DF4B-CE07-4DE2-B76E-23C839A09FD1}, in its byte order.
private val APPX_SIP_GUID = byteArrayOf(0x4B, 0xDF.toByte(), 0xC5.toByte(), 0x0A, 0x07, 0xCE.toByte(), 0xE2.toByte(), 0x4D,
    0xB7.toByte(), 0x6E, 0x23, 0xC8.toByte(), 0x39, 0xA0.toByte(), 0x9F.toByte(), 0xD1.toByte())

/**
 * Writes an MSIX package: the app folder plus [additionalFilesForRoot] and the [manifest] as a zip, with the block map,
 * the content types and, if [signingData] is set, the APPX signature.
 */
class MSIXBuilder(private val appDir: Path) {
    // Must be set before build, because the manifest entry reads it when written, and reading an
    // unset lateinit throws.
    lateinit var manifest: String
    // When null, build writes no signature entry and contentTypes adds no signature override.
    var signingData: SigningData? = null
    // Looked up by lowercased extension at the root, e.g. key png. A missing key falls back to the
    // defaults in contentTypes.
    var mimeMap: Config = ConfigFactory.empty()
    // Merged by name after the folder's files, so an entry here replaces a folder file of the same
    // name. Any AppxManifest.xml is replaced by manifest in turn.
    val additionalFilesForRoot: MutableList<FileEntry> = ArrayList()
    private var progress: Progress.Consumer = IgnoreProgress

    class SigningData(val keyPair: KeyPair, val certificatePath: List<X509Certificate>, val timestampingServer: String)

    /** A file to put in the package under [name], a path with `/` separators. */
    class FileEntry(val path: Path, val name: String = path.fileName.toString())

    // A zip entry as written, with its block map entries.
    private class Record(
        val name: ByteArray, val offset: Long, val compress: Boolean, val crc: Int, val compressedSize: Long, val size: Long,
        val blocks: List<String>
    )

    fun setProgress(p: Progress.Consumer) {
        progress = p
    }

    // The block map and content types are written before signing because the signature hashes
    // both. The central directory goes last so that every offset is known.
    fun build(output: Path) {
        // READ is needed because appxHashes reads the written bytes back. TRUNCATE_EXISTING keeps
        // an older, longer file from leaving bytes past the new end.
        FileChannel.open(output, CREATE, TRUNCATE_EXISTING, READ, WRITE).use { out ->
            val records = ArrayList<Record>()
            val blockMap = StringBuilder("""<?xml version="1.0" encoding="UTF-8"?>""" + "\r\n" +
                    """<BlockMap xmlns="http://schemas.microsoft.com/appx/2010/blockmap" HashMethod="http://www.w3.org/2001/04/xmlenc#sha256">""")
            val paths = paths()
            for ((name, open) in paths.withProgress(progress, ProgressReport("Writing MSIX"))) {
                val record = writeContent(out, name, escapeFileName(name), open)
                records += record
                // LfhSize counts the escaped name: "a b.txt" becomes "a%20b.txt", 9 bytes, so
                // LfhSize is 30 + 9 = 39.
                blockMap.append("""<File Name="${name.replace('/', '\\').xmlEscapeForAttribute()}" Size="${record.size}" LfhSize="${LOCAL_HEADER_BASE_SIZE + record.name.size}">""")
                record.blocks.forEach { blockMap.append(it) }
                blockMap.append("</File>")
            }
            val blockMapXML = blockMap.append("</BlockMap>").toString()
            Logger.trace(MSIXBuilderAddBlockMapClosure(blockMapXML))
            // Only content names are passed. contentTypes adds the block map and signature
            // overrides itself and never lists the content types part.
            val contentTypesXML = contentTypes(paths.map { it.first })
            for ((name, text) in listOf(BLOCK_MAP to blockMapXML, CONTENT_TYPES to contentTypesXML))
                records += writeContent(out, name, name) { text.byteInputStream() }
            // The hashes are taken before the signature entry exists, so they cover everything
            // except that entry and the final directory.
            signingData?.let { sd ->
                val signature = computeSignature(sd, appxHashes(out, records, contentTypesXML, blockMapXML))
                records += writeContent(out, SIGNATURE, SIGNATURE) { signature.inputStream() }
            }
            out.write(ByteBuffer.wrap(centralDirectory(records, out.position())))
        }
    }

    // Names inside the package and how to read them: the manifest first, then the rest in case-insensitive order.
    private fun paths(): List<Pair<String, () -> InputStream>> {
        val files = Files.walk(appDir).use { s -> s.filter { Files.isRegularFile(it) }.toList() }
            .map { FileEntry(it, appDir.relativize(it).joinToString("/", transform = MSIXBuilderPathsClosure2x1)) }
        val sources: Map<String, () -> InputStream> = (files + additionalFilesForRoot).associate { e -> e.name to { Files.newInputStream(e.path) } } +
                (MANIFEST to { manifest.byteInputStream() })
        val (first, rest) = sources.toList().partition { MSIXBuilderPathsClosure2x2(it.first) }
        return first + rest.sortedWith { a, b -> MSIXBuilderPathsClosure2x3(a.first, b.first) }
    }

    // Deflates the entry, or stores it when that doesn't make it smaller.
    private fun writeContent(out: FileChannel, unixName: String, zipName: String, open: () -> InputStream): Record {
        val offset = out.position()
        val record = writeContent(out, unixName, zipName, open, offset, true)
        if (record.compressedSize < record.size) return record
        out.truncate(offset)
        return writeContent(out, unixName, zipName, open, offset, false)
    }

    // Skips the header space, streams the data while tracking CRC, size and block hashes, then
    // writes the header at offset.
    private fun writeContent(out: FileChannel, unixName: String, zipName: String, open: () -> InputStream, offset: Long, compress: Boolean): Record {
        Logger.trace(MSIXBuilderWriteContentClosure(unixName, compress))
        val name = zipName.toByteArray()
        out.position(offset + LOCAL_HEADER_BASE_SIZE + name.size)
        // nowrap gives raw deflate data without the zlib header and checksum, which is the form
        // zip entries hold.
        val deflater = if (compress) Deflater(Deflater.DEFAULT_COMPRESSION, true) else null
        val crc = CRC32()
        val blocks = ArrayList<Pair<ByteArray, Long>>()
        var size = 0L
        open().use { input ->
            val buf = ByteArray(BLOCK_SIZE)
            while (true) {
                // readNBytes returns fewer than BLOCK_SIZE bytes only at end of stream, so each
                // block but the last is exactly 64 KiB, and 0 ends the loop.
                val n = input.readNBytes(buf, 0, BLOCK_SIZE)
                if (n == 0) break
                crc.update(buf, 0, n)
                size += n
                val written = if (deflater != null) {
                    deflater.setInput(buf, 0, n)
                    // FULL_FLUSH ends each block's output on a byte boundary, so each Block can
                    // record its own compressed length.
                    deflater.drainTo(out, Deflater.FULL_FLUSH)
                } else out.write(ByteBuffer.wrap(buf, 0, n)).toLong()
                blocks += MessageDigest.getInstance("SHA-256").apply { update(buf, 0, n) }.digest() to written
            }
        }
        if (deflater != null) {
            // The end marker's bytes are added to the last block, so the block sizes sum to
            // compressedSize.
            deflater.finish()
            val tail = deflater.drainTo(out, Deflater.NO_FLUSH)
            deflater.end()
            blocks.lastOrNull()?.let { blocks[blocks.lastIndex] = it.first to it.second + tail }
        }
        // Counts the data bytes, e.g. position 1039 at offset 0 with a 9-byte name gives 1039 - 0
        // - 30 - 9 = 1000.
        val compressedSize = out.position() - offset - LOCAL_HEADER_BASE_SIZE - name.size
        val record = Record(name, offset, compress, crc.value.toInt(), compressedSize, size, blocks.map { (hash, length) ->
            """<Block Hash="${Base64.getEncoder().encodeToString(hash)}"${if (compress) " Size=\"$length\"" else ""}/>"""
        })
        // The positional write leaves the channel position at the end of the data, where the next
        // entry starts.
        out.write(ByteBuffer.allocate(LOCAL_HEADER_BASE_SIZE + name.size).order(LITTLE_ENDIAN).putInt(0x04034b50).putEntry(record).put(name).flip(), offset)
        return record
    }

    // Writes deflate output until a pass fills less than the buffer. With NO_FLUSH after finish,
    // it continues until the stream is finished. Returns the total bytes written.
    private fun Deflater.drainTo(out: FileChannel, flush: Int): Long {
        val buf = ByteArray(BLOCK_SIZE)
        var total = 0L
        do {
            val n = deflate(buf, 0, buf.size, flush)
            out.write(ByteBuffer.wrap(buf, 0, n))
            total += n
        } while (n == buf.size || (flush == Deflater.NO_FLUSH && !finished()))
        return total
    }

    // The fields that the local header and the central directory entry share, from "version needed" to the name.
    private fun ByteBuffer.putEntry(r: Record): ByteBuffer {
        // With no Zip64 fields, sizes and offsets must fit below 0xFFFFFFFF. The check runs for
        // both the local header and the directory entry.
        check(r.compressedSize < 0xFFFFFFFFL && r.size < 0xFFFFFFFFL && r.offset < 0xFFFFFFFFL) { "MSIX entries over 4 GB aren't supported." }
        // Version needed 2.0, no flags, method 8 (deflate) or 0 (stored), the fixed time, then the
        // CRC.
        putShort(20).putShort(0).putShort(if (r.compress) 8 else 0).putInt(FIXED_DOSTIME).putInt(r.crc)
        putInt(r.compressedSize.toInt()).putInt(r.size.toInt()).putShort(r.name.size.toShort()).putShort(0)
        return this
    }

    // Each entry takes 46 bytes plus its name, followed by the 22-byte end record. offset is where
    // the directory starts.
    private fun centralDirectory(records: List<Record>, offset: Long): ByteArray {
        val size = records.sumOf { CENTRAL_DIRECTORY_ENTRY_BASE_SIZE + it.name.size }
        val buf = ByteBuffer.allocate(size + 22).order(LITTLE_ENDIAN)
        for (r in records)
            buf.putInt(0x02014b50).putShort(20).putEntry(r).putShort(0).putShort(0).putShort(0).putInt(0).putInt(r.offset.toInt()).put(r.name)
        buf.putInt(0x06054b50).putShort(0).putShort(0).putShort(records.size.toShort()).putShort(records.size.toShort())
            .putInt(size).putInt(offset.toInt()).putShort(0)
        return buf.array()
    }

    // The extension is taken after the last dot of the last segment: "res/Icon.PNG" gives png,
    // while "bin/tool" gets an Override for "/bin/tool".
    private fun contentTypes(names: List<String>): String {
        val defaults = LinkedHashMap<String, String>()
        val overrides = LinkedHashMap<String, String>()
        for (name in names) {
            val ext = name.substringAfterLast('/').substringAfterLast('.', "").lowercase()
            if (ext.isEmpty()) overrides["/" + escapeFileName(name)] = "application/octet-stream"
            else defaults.getOrPut(ext) {
                // The first name with each extension fixes its type. Without a mimeMap value, xml
                // maps to the manifest type and anything else to octet-stream.
                mimeMap.root()[ext]?.unwrapped() as String? ?: if (ext == "xml") "application/vnd.ms-appx.manifest+xml" else "application/octet-stream"
            }
        }
        overrides["/$BLOCK_MAP"] = "application/vnd.ms-appx.blockmap+xml"
        if (signingData != null) overrides["/$SIGNATURE"] = "application/vnd.ms-appx.signature"
        return """<?xml version="1.0" encoding="UTF-8"?>""" + "\r\n" +
                """<Types xmlns="http://schemas.openxmlformats.org/package/2006/content-types">""" +
                defaults.entries.joinToString("") { (ext, type) -> """<Default Extension="${ext.xmlEscapeForAttribute()}" ContentType="$type"/>""" } +
                overrides.entries.joinToString("") { (part, type) -> """<Override PartName="${part.xmlEscapeForAttribute()}" ContentType="$type"/>""" } +
                "</Types>"
    }

    // The digests an APPX signature covers: the local file records, the central directory as it is without the signature
    // entry, the content types and the block map.
    private fun appxHashes(out: FileChannel, records: List<Record>, contentTypesXML: String, blockMapXML: String): ByteArray {
        val end = out.position()
        val axpc = MessageDigest.getInstance("SHA-256")
        val buf = ByteBuffer.allocate(BLOCK_SIZE)
        var pos = 0L
        while (pos < end) {
            buf.clear().limit(minOf(BLOCK_SIZE.toLong(), end - pos).toInt())
            pos += out.read(buf, pos)
            axpc.update(buf.flip())
        }
        fun sha256(bytes: ByteArray) = MessageDigest.getInstance("SHA-256").digest(bytes)
        val hashes = listOf(
            "AXPC" to axpc.digest(),
            "AXCD" to sha256(centralDirectory(records, end)),
            "AXCT" to sha256(contentTypesXML.toByteArray()),
            "AXBM" to sha256(blockMapXML.toByteArray())
        )
        // Produces "APPX" followed by four tag-digest pairs of 4 + 32 bytes each, 148 bytes in
        // all.
        return hashes.fold("APPX".toByteArray()) { acc, (sig, hash) ->
            Logger.debug(MSIXBuilderAppxHashesWriteClosure(sig, hash))
            acc + sig.toByteArray() + hash
        }
    }

    // Runs the signer under an indeterminate progress step and prefixes the DER-encoded result
    // with "PKCX".
    private fun computeSignature(signingData: SigningData, digests: ByteArray): ByteArray {
        Logger.info(MSIXBuilderComputeSignatureClosure(signingData))
        val spcSipInfo = DERSequence(arrayOf(ASN1Integer(0x01010000), DEROctetString(APPX_SIP_GUID)) + Array(5) { ASN1Integer(0) })
        // The digest field holds the whole 148-byte blob, not a single SHA-256 value.
        val digestInfo = DigestInfo(AlgorithmIdentifier(NISTObjectIdentifiers.id_sha256, DERNull.INSTANCE), digests)
        val signature = AtomicReference<CMSSignedData?>()
        indeterminate(progress, "Signing MSIX",
            MSIXBuilderComputeSignatureClosure2(signingData, MSIXBuilderComputeSignatureMsixSigningClosure(spcSipInfo, digestInfo, signature)))
        return "PKCX".toByteArray() + signature.get()!!.toASN1Structure().getEncoded(ASN1Encoding.DER)
    }

    companion object {
        // Characters a package part name may hold as they are; everything else is percent-escaped as UTF-8.
        private const val UNESCAPED = "-._~!$&'()*+,;=@/"

        /**
         * Escapes each UTF-8 byte, so "é" becomes "%C3%A9" and a space becomes "%20".
         */
        fun escapeFileName(name: String): String =
            name.toByteArray().joinToString("", transform = MSIXBuilderCompanionEscapeFileNameClosure1x1)

        /**
         * Only ASCII letters, digits and UNESCAPED stay as they are. Every other byte from 0 to
         * 255 becomes % plus two uppercase hex digits.
         */
        internal fun escapeByte(b: UByte): CharSequence {
            val c = b.toInt().toChar()
            return if (c < '\u0080' && (c.isLetterOrDigit() || c in UNESCAPED)) c.toString() else "%%%02X".format(b.toInt())
        }
    }
}
