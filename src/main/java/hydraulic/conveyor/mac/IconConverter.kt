/*
 * Builds an ICNS icon file from a list of PNG icons and writes it to the given stream. Sizes 16,
 * 32 and 48 are decoded and re-encoded as a 24-bit image with run headers plus a separate 8-bit
 * alpha mask. Other sizes are copied unchanged under the JPEG/PNG type looked up in
 * sizesToIcnsType. A non-PNG suffix fails UserError.verify, and an unsupported size is skipped,
 * usually with a warning.
 */
package hydraulic.conveyor.mac

import com.github.gino0631.icns.IcnsBuilder
import com.github.gino0631.icns.IcnsType
import hydraulic.app.printables.PrintUtils
import hydraulic.conveyor.config.models.Icon
import hydraulic.utils.error.UserError
import org.tinylog.kotlin.Logger
import java.io.ByteArrayInputStream
import java.io.OutputStream
import java.nio.ByteBuffer
import javax.imageio.ImageIO
import kotlin.io.path.inputStream

/**
 * Maps a square side length to its JPEG/PNG IcnsType by parsing the second underscore-separated
 * part of each enum name, so a name like ICNS_32x32_..._JPEG_PNG_IMAGE gets key 32. Non-square
 * names get key -1, which is then removed; if two names share a size, toMap keeps the later one.
 */
private val sizesToIcnsType = sequence {
    for (ty in IcnsType.values().filter { it.name.endsWith("_JPEG_PNG_IMAGE") }) {
        val dimensions = ty.name.split('_')[1].split('x')
        yield(Pair(if (dimensions[0] != dimensions[1]) -1 else dimensions[0].toInt(), ty))
    }
}.toMap().minus(-1)

fun List<Icon>.toICNS(output: OutputStream) {
    val icns = IcnsBuilder.getInstance()
    for (i in this) {
        val path = i.path
        val suffix = path.fileName.toString().substringAfterLast('.').lowercase()
        UserError.verify(suffix == "png", "Icon files must be PNGs (${i.path.fileName})")
        Logger.trace { "Adding ${i.path.fileName} (${i.size}x${i.size}) to ICNS file." }

        when (i.size) {
            16, 32, 48 -> {
                val image = path.inputStream().buffered().use { stream ->
                    ImageIO.read(stream)
                }

                // The declared size must match the decoded PNG; a mismatch throws
                // IllegalStateException.
                check(image.width == i.size)
                check(image.height == i.size)

                val imageSize = image.width * image.height * 3
                // Room for three channel planes plus one header byte per 128 bytes of each plane.
                // For 32x32, imageSize is 3072 and encoded is 3096, which is 8 headers for each of
                // the three planes.
                val encoded = imageSize + imageSize / 128
                val buf = ByteBuffer.allocate(encoded)

                val alphaImage = ByteArray(image.width * image.height)
                val pixels = IntArray(image.width * image.height)
                image.getRGB(0, 0, image.width, image.height, pixels, 0, image.width)

                // Writes one colour channel, with a run-length header before every 128 bytes.
                fun stripe(shift: Int) {
                    for (index in pixels.indices) {
                        val px = pixels[index]
                        if (index.mod(128) == 0)
                            // Every supported pixel count is a multiple of 128, so the remaining
                            // count mod 128 is always 0 here and each header is 127.
                            buf.put((127 - (pixels.size - index).mod(128)).toByte())
                        // toByte keeps the low 8 bits, so shifts of 16, 8 and 0 select red, green
                        // and blue from the ARGB int returned by getRGB.
                        buf.put((px shr shift).toByte())
                    }
                }

                stripe(16)
                stripe(8)
                stripe(0)
                for (index in pixels.indices)
                    // Alpha is the top byte of each pixel and goes into its own plane with no
                    // headers.
                    alphaImage[index] = (pixels[index] shr 24).toByte()

                // buf.array() returns the whole backing array, which the size calculation fills
                // exactly.
                buf.flip()
                val (imageType, alphaImageType) = when (i.size) {
                    16 -> Pair(IcnsType.ICNS_16x16_24BIT_IMAGE, IcnsType.ICNS_16x16_8BIT_MASK)
                    32 -> Pair(IcnsType.ICNS_32x32_24BIT_IMAGE, IcnsType.ICNS_32x32_8BIT_MASK)
                    48 -> Pair(IcnsType.ICNS_48x48_24BIT_IMAGE, IcnsType.ICNS_48x48_8BIT_MASK)
                    else -> throw IllegalStateException(i.size.toString())
                }
                icns.add(imageType, ByteArrayInputStream(buf.array()))
                icns.add(alphaImageType, ByteArrayInputStream(alphaImage))
            }
            else -> {
                val icnsType = sizesToIcnsType[i.size]
                if (icnsType == null) {
                    if (i.size != 44 && i.size != 150)  // Sizes 44 and 150 are skipped without a warning.
                        PrintUtils.printWarning("Icon size ${i.size} not supported by Apple.")
                } else {
                    path.inputStream().buffered().use { stream ->
                        icns.add(icnsType, stream)
                    }
                }
            }
        }
    }
    // The build runs only after the loop, so an exception from any icon ends the call before
    // anything is written to output.
    icns.build().writeTo(output)
}
