package hydraulic.conveyor.tasks.win

import hydraulic.conveyor.app.ConveyorBuild
import hydraulic.conveyor.app.WindowsScope
import hydraulic.conveyor.config.views.AppConfig
import hydraulic.conveyor.tasks.AbstractIconConversionTask
import hydraulic.factory.builds.Summarizable
import hydraulic.factory.tasks.BuildTask
import hydraulic.factory.tasks.BuildTaskWithResult
import hydraulic.factory.tasks.Gettable
import hydraulic.factory.tasks.cached.CachedBuildTask
import hydraulic.factory.tasks.cached.CachedTreeTask
import hydraulic.factory.tasks.cached.DiskCacheable
import hydraulic.factory.tasks.cached.SummarizablePathTask
import hydraulic.types.progress.Progress
import io.avaje.inject.spi.Builder
import io.avaje.inject.spi.Generated
import io.avaje.inject.spi.GenericType
import java.lang.reflect.Type
import java.nio.file.Path

@Generated("io.avaje.inject.generator")
open class `WindowsIconTask$DI` {
  companion object {
    @JvmField
    val TYPE_BuildTaskWithResultPath: Type = object : GenericType<BuildTaskWithResult<Path>>() {}.type()
  
    @JvmStatic
    fun build(builder: Builder) {
      if (builder.isAddBeanFor(WindowsIconTask::class.java, AbstractIconConversionTask::class.java, CachedTreeTask::class.java, CachedBuildTask::class.java, SummarizablePathTask::class.java, Summarizable::class.java, TYPE_BuildTaskWithResultPath, BuildTask::class.java, BuildTaskWithResult::class.java, Progress.Trackable::class.java, Gettable::class.java, DiskCacheable::class.java, WindowsScope::class.java)) {
        builder.register(WindowsIconTask(builder.get(ConveyorBuild::class.java, "!build"), builder.get(AppConfig::class.java, "!appConfig")))
      }
    }
  }
}
