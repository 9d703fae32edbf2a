package hydraulic.conveyor.tasks.linux;

import dev.hydraulic.types.machines.Machine;
import hydraulic.conveyor.app.ConveyorBuild;
import hydraulic.conveyor.app.LinuxScope;
import hydraulic.conveyor.config.views.AppConfig;
import hydraulic.conveyor.config.views.LinuxConfig;
import hydraulic.conveyor.linux.LinuxKeys;
import hydraulic.conveyor.tasks.BaseConfiguredInputsTask;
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
public class LinuxTarballContentsTask$DI {
    public static final Type TYPE_BuildTaskWithResultPath = new GenericType<BuildTaskWithResult<Path>>() {}.type();

    public static void build(Builder builder) {
        if (builder.isAddBeanFor(LinuxTarballContentsTask.class, CachedTreeTask.class, CachedBuildTask.class, SummarizablePathTask.class, Summarizable.class, TYPE_BuildTaskWithResultPath, BuildTask.class, BuildTaskWithResult.class, Progress.Trackable.class, Gettable.class, DiskCacheable.class, LinuxScope.class)) {
            builder.register(new LinuxTarballContentsTask(
                    builder.get(ConveyorBuild.class, "!build"),
                    builder.get(AppConfig.class, "!appConfig"),
                    builder.get(LinuxConfig.class, "!linuxConfig"),
                    builder.getNullable(LinuxAppTask.class, "!linuxJVMApp"),
                    builder.get(BaseConfiguredInputsTask.class, "!fetchBaseInputs"),
                    builder.get(Machine.class, "!machine"),
                    builder.get(LinuxKeys.class, "!keys")));
        }
    }
}
