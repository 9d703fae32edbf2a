package hydraulic.conveyor.tasks

import dev.hydraulic.types.machines.Machine

import hydraulic.conveyor.app.ConveyorBuild
import hydraulic.conveyor.app.MachineScope
import hydraulic.factory.builds.Summarizable
import hydraulic.factory.tasks.BuildTask
import hydraulic.factory.tasks.BuildTaskWithResult

import io.avaje.inject.spi.Builder
import io.avaje.inject.spi.Generated
import io.avaje.inject.spi.GenericType

import java.lang.reflect.Type
import java.nio.file.Path

@Generated("io.avaje.inject.generator")
class `AppTask$DI` {
  companion object {
    @JvmField
    val TYPE_BuildTaskWithResultPath: Type = object : GenericType<BuildTaskWithResult<Path>>() {}.type()

    @JvmStatic
    fun build(builder: Builder) {
      if (builder.isAddBeanFor(AppTask::class.java, TYPE_BuildTaskWithResultPath, BuildTask::class.java, Summarizable::class.java, MachineScope::class.java)) {
        builder.register(AppTask(
          builder.get<Machine>(Machine::class.java, "!machine"),
          builder.get<ConveyorBuild>(ConveyorBuild::class.java, "!conveyorBuild")))
      }
    }
  }
}
