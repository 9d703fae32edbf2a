/*
 * Advances the progress emitter by one for each dependency passing through the stream, whatever
 * its value.
 */
package hydraulic.conveyor.linux

import hydraulic.progress.ProgressEmitter

internal class LinuxPackageContentsBuilderReadLibraryDependenciesClosure1x2(private val accumulator: ProgressEmitter) : (LinuxPackageContentsBuilder.Dependency) -> Unit {
    override fun invoke(dependency: LinuxPackageContentsBuilder.Dependency) {
        accumulator.increment()
    }
}
