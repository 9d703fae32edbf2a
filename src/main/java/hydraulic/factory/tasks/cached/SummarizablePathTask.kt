/*
 * Joins Summarizable with a build task whose result is a Path.
 */
package hydraulic.factory.tasks.cached

import hydraulic.factory.builds.Summarizable
import hydraulic.factory.tasks.BuildTaskWithResult
import java.nio.file.Path

interface SummarizablePathTask : Summarizable, BuildTaskWithResult<Path>
