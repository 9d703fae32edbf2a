/*
 * Checks on construction that an image file is a usable square PNG icon, and orders icons by width
 * and then by path. The init block runs its checks in a fixed order: readable regular file, `.png`
 * extension, decodable image, square shape, pixel type, then accepted width. The first check that
 * fails throws, either InvalidIconException or IOException. loadFrom collects the matching files
 * in a directory, warns about names that do not end in `.png`, builds an Icon for each and returns
 * them sorted by COMPARATOR, which compareTo also uses.
 */
package hydraulic.conveyor.config.models

import hydraulic.app.printables.PrintUtils
import hydraulic.kotlin.utils.text.bulletedList
import hydraulic.shell.Shell
import hydraulic.utils.error.UserError

import java.awt.image.BufferedImage
import java.io.IOException
import java.nio.file.Files
import java.nio.file.Path

import javax.imageio.ImageIO

/**
 * A square PNG icon loaded from a file.
 */
class Icon(
    val path: Path
) : Comparable<Icon> {
    private val name = path.fileName.toString()
    val image: BufferedImage
    val size: Int

    init {
        if (Files.isReadable(path) && Files.isRegularFile(path)) {
            val s = path.fileName.toString().lowercase()
            if (s.substringAfterLast('.') != "png")
                throw InvalidIconException("Icon file $s must be a PNG at this time.")

            // ImageIO.read returns null when no installed reader recognises the data, so the elvis
            // turns that into a user-facing error.
            image = ImageIO.read(path.toUri().toURL()) ?: throw InvalidIconException("The icon file $name has an unrecognized format.")
            if (image.width != image.height)
                throw InvalidIconException("Icon $name is not square, ignoring. (${image.width}x${image.height})")

            // Accepted icon widths.
            val supported = when (image.width) {
                16, 32, 64, 128, 256, 512, 1024 -> true
                24 -> true
                48 -> true
                150, 44 -> true
                else -> false
            }
            // The pixel type is checked before the width, so a 100x100 RGB image is rejected for
            // its pixel ordering, not its size.
            if (image.type != BufferedImage.TYPE_4BYTE_ABGR) {
                throw InvalidIconException("Icon file $name must use RGBA pixel ordering [${image.type}].")
            } else if (supported) {
                size = image.width
            } else {
                throw InvalidIconException("Icon file $name is no good: only width/height powers of 2 between 16 and 512 " +
                        "pixels are widely supported.")
            }
        } else {
            throw IOException("Icon file '${path}' could not be read.")
        }
    }

    class InvalidIconException(msg: String) : UserError(msg)


    override fun compareTo(other: Icon): Int = COMPARATOR.compare(this, other)

    override fun toString(): String {
        return "[$size]${path.fileName}"
    }

    companion object {
        @JvmField
        val COMPARATOR: Comparator<Icon> = compareBy<Icon> { it.size }.thenComparing(compareBy { it.path })

        fun loadFrom(directory: Path): List<Icon> {
            val set = Shell(directory).use { sh -> sh.find("*.png") }

            val pngs = set.filter { it.toString().lowercase().endsWith(".png") }
            val others = set - pngs.toSet()
            if (others.isNotEmpty()) {
                PrintUtils.printWarning("Icon inputs must be PNGs at this time (SVG support is on the way):\n" +
                        others.bulletedList()
                )
            }

            // One invalid file throws out of the map, so loadFrom returns nothing for the whole
            // directory.
            return pngs.map { Icon(it) }.sorted()
        }
    }

}
