/*
 * Adds the MSIX visual assets and a generated resources.pri to the builder's root files, then runs
 * the supplied build callback. One icon is chosen for each of four pixel sizes and copied under
 * many target-size and altform names. The PRI file is written into tmpDir and registered by path.
 * It is deleted after build returns or throws, so it only exists while the callback runs.
 */
package hydraulic.conveyor.win

import hydraulic.conveyor.config.models.Icon
import hydraulic.conveyor.config.models.findNearestSize
import hydraulic.conveyor.config.views.MSIXConfig
import hydraulic.conveyor.win.MSIXBuilder.FileEntry
import hydraulic.utils.error.UserError

import java.nio.channels.FileChannel
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardOpenOption

/**
 * Every file added here is placed under this directory inside the package root.
 */
private const val RESOURCES_DIRECTORY = "ConveyorMsixResources"
private const val LOGO_44_PREFIX = "${RESOURCES_DIRECTORY}/Square44x44Logo"
private const val LOGO_150_PREFIX = "${RESOURCES_DIRECTORY}/Square150x150Logo"
private const val RESOURCES_PRI_FILENAME = "resources.pri"

const val LOGO_44_FILE = "$LOGO_44_PREFIX.png"
const val LOGO_150_FILE = "$LOGO_150_PREFIX.png"
const val STORE_LOGO_FILE = "$RESOURCES_DIRECTORY/StoreLogo.png"

fun MSIXBuilder.addResources(
    config: MSIXConfig,
    icons: List<Icon>,
    tmpDir: Path,
    build: () -> Unit
) {
    // Each size maps to the nearest icon that findNearestSize picks. A chosen icon without a .png
    // file name aborts with a UserError.
    val requiredScales = listOf(32, 64, 128, 256)
    val squareIconPaths = requiredScales.associateWith { size ->
        icons.findNearestSize(size).path.apply {
            UserError.verify(fileName.toString().endsWith(".png"), "Icons must be PNG files.")
        }
    }

    // There are 3 altforms × (2 + 2) sizes, giving 12 logo entries, e.g.
    // "ConveyorMsixResources/Square44x44Logo.targetsize-32_altform-unplated.png". The store logo
    // and resources.pri bring the total to 14 entries.
    for (altform in listOf("", "_altform-lightunplated", "_altform-unplated")) {
        for (size in listOf(32, 64))
            additionalFilesForRoot.add(FileEntry(
                squareIconPaths.getValue(size),
                "$LOGO_44_PREFIX.targetsize-$size$altform.png"
            ))
        for (size in listOf(128, 256))
            additionalFilesForRoot.add(FileEntry(
                squareIconPaths.getValue(size),
                "$LOGO_150_PREFIX.targetsize-$size$altform.png"
            ))
    }
    additionalFilesForRoot.add(FileEntry(squareIconPaths.getValue(256), STORE_LOGO_FILE))

    val resourcesFile = tmpDir.resolve(RESOURCES_PRI_FILENAME)
    // CREATE_NEW makes this fail if resources.pri already exists in tmpDir rather than overwriting
    // it. The channel is closed before build runs.
    FileChannel.open(resourcesFile, StandardOpenOption.WRITE, StandardOpenOption.CREATE_NEW).use { fs ->
        PRIFileEditor(config.identityName, fs).generatePRI()
    }
    additionalFilesForRoot.add(FileEntry(resourcesFile))
    // The entry refers to the file by path, so build must run before the deletion. The finally
    // block removes the file even when build fails.
    try {
        build()
    } finally {
        Files.delete(resourcesFile)
    }
}
