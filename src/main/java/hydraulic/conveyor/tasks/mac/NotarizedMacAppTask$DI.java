package hydraulic.conveyor.tasks.mac;

import hydraulic.conveyor.app.ConveyorBuild;
import hydraulic.conveyor.app.MacScope;
import hydraulic.conveyor.config.views.MacConfig;
import hydraulic.conveyor.mac.MacKeys;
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
public class NotarizedMacAppTask$DI {
    public static final Type TYPE_BuildTaskWithResultPath = new GenericType<BuildTaskWithResult<Path>>() {}.type();

    public static void build(Builder builder) {
        if (builder.isAddBeanFor(NotarizedMacAppTask.class, CachedTreeTask.class, CachedBuildTask.class, SummarizablePathTask.class, Summarizable.class, TYPE_BuildTaskWithResultPath, BuildTask.class, BuildTaskWithResult.class, Progress.Trackable.class, Gettable.class, DiskCacheable.class, MacScope.class)) {
            builder.register(new NotarizedMacAppTask(
                    builder.get(ConveyorBuild.class, "!build"),
                    builder.get(UnnotarizedMacZipTask.class, "!unnotarizedMacZip"),
                    builder.get(MacAppTask.class, "!macApp"),
                    builder.get(MacConfig.class, "!macConfig"),
                    builder.get(MacKeys.class, "!keys")));
        }
    }
}
