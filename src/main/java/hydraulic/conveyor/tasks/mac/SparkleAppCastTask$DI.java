package hydraulic.conveyor.tasks.mac;

import dev.hydraulic.types.machines.Machine;
import hydraulic.conveyor.app.ConveyorBuild;
import hydraulic.conveyor.app.MacScope;
import hydraulic.conveyor.config.views.AppConfig;
import hydraulic.conveyor.mac.MacKeys;
import hydraulic.conveyor.tasks.NotarizedMacZipTask;
import hydraulic.conveyor.tasks.UnnotarizedMacZipTask;
import hydraulic.factory.builds.Summarizable;
import hydraulic.factory.tasks.BuildTask;
import hydraulic.factory.tasks.BuildTaskWithResult;
import hydraulic.factory.tasks.Gettable;
import hydraulic.factory.tasks.cached.CachedBuildTask;
import hydraulic.factory.tasks.cached.CachedTreeTask;
import hydraulic.factory.tasks.cached.DiskCacheable;
import hydraulic.factory.tasks.cached.SummarizablePathTask;
import hydraulic.types.progress.Progress;
import io.avaje.inject.spi.Builder;
import io.avaje.inject.spi.Generated;
import io.avaje.inject.spi.GenericType;
import java.lang.reflect.Type;
import java.nio.file.Path;

@Generated("io.avaje.inject.generator")
public class SparkleAppCastTask$DI {
  public static final Type TYPE_BuildTaskWithResultPath = new GenericType<BuildTaskWithResult<Path>>() {}.type();

  public static void build(Builder builder) {
    if (builder.isAddBeanFor(new Type[]{
        SparkleAppCastTask.class,
        CachedTreeTask.class,
        CachedBuildTask.class,
        SummarizablePathTask.class,
        Summarizable.class,
        TYPE_BuildTaskWithResultPath,
        BuildTask.class,
        BuildTaskWithResult.class,
        Progress.Trackable.class,
        Gettable.class,
        DiskCacheable.class,
        MacScope.class})) {
      SparkleAppCastTask bean = new SparkleAppCastTask(builder.get(ConveyorBuild.class, "!build"), builder.get(AppConfig.class, "!appConfig"), builder.get(MacKeys.class, "!keys"), builder.get(Machine.class, "!machine"), builder.getNullable(UnnotarizedMacZipTask.class, "!unnotarized"), builder.getNullable(NotarizedMacZipTask.class, "!notarized"));
      builder.register(bean);
    }
  }
}
