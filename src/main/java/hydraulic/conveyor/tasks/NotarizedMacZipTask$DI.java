package hydraulic.conveyor.tasks;

import dev.hydraulic.types.machines.Machine;
import hydraulic.conveyor.app.ConveyorBuild;
import hydraulic.conveyor.app.MacScope;
import hydraulic.conveyor.config.views.AppConfig;
import hydraulic.conveyor.tasks.mac.NotarizedMacAppTask;
import hydraulic.factory.builds.Summarizable;
import hydraulic.factory.tasks.BuildTask;
import hydraulic.factory.tasks.BuildTaskWithResult;
import hydraulic.factory.tasks.Gettable;
import hydraulic.factory.tasks.cached.CachedBuildTask;
import hydraulic.factory.tasks.cached.DiskCacheable;
import hydraulic.factory.tasks.std.ArchiveTask;
import hydraulic.types.progress.Progress;

import io.avaje.inject.spi.Builder;
import io.avaje.inject.spi.Generated;
import io.avaje.inject.spi.GenericType;
import java.lang.reflect.Type;
import java.nio.file.Path;

@Generated("io.avaje.inject.generator")
public class NotarizedMacZipTask$DI {
    public static final Type TYPE_BuildTaskWithResultPath = new GenericType<BuildTaskWithResult<Path>>() {}.type();

    public static void build(Builder builder) {
        if (builder.isAddBeanFor("notarized", NotarizedMacZipTask.class, ArchiveTask.class, CachedBuildTask.class, MacZipTask.class, TYPE_BuildTaskWithResultPath, BuildTask.class, Summarizable.class, BuildTaskWithResult.class, Progress.Trackable.class, Gettable.class, DiskCacheable.class, MacScope.class)) {
            builder.register(new NotarizedMacZipTask(
                    builder.get(ConveyorBuild.class, "!build"),
                    builder.get(NotarizedMacAppTask.class, "!input"),
                    builder.get(AppConfig.class, "!appConfig"),
                    builder.get(Machine.class, "!machine")));
        }
    }
}
