package hydraulic.factory.tasks

import java.nio.file.Path

/** Has a file or directory to hand to the user. */
interface Gettable {
    val pathToGet: Path
}
