package hydraulic.conveyor.tasks.linux;

import dev.hydraulic.types.machines.LinuxMachine;
import hydraulic.conveyor.app.ConveyorBuild;
import hydraulic.conveyor.app.LinuxScope;
import hydraulic.conveyor.config.views.AppConfig;
import hydraulic.conveyor.linux.LinuxPackageContentsBuilder;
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
public class DebianPackageTask$DI {
    public static final Type TYPE_BuildTaskWithResultPath = new GenericType<BuildTaskWithResult<Path>>() {}.type();

    public static void build(Builder builder) {
        if (builder.isAddBeanFor(DebianPackageTask.class, CachedTreeTask.class, CachedBuildTask.class, SummarizablePathTask.class, Summarizable.class, TYPE_BuildTaskWithResultPath, BuildTask.class, BuildTaskWithResult.class, Progress.Trackable.class, Gettable.class, DiskCacheable.class, LinuxScope.class)) {
            builder.register(new DebianPackageTask(
                    builder.get(ConveyorBuild.class, "!build"),
                    builder.get(LinuxAppTask.class, "!linuxAppTask"),
                    builder.get(LinuxMachine.class, "!machine"),
                    builder.get(LinuxPackageContentsBuilder.ConfigAccess.class, "!config"),
                    builder.get(AppConfig.class, "!appConfig")));
        }
    }
}
