package hydraulic.conveyor.tasks.jvm;

import dev.hydraulic.types.machines.Machine;
import hydraulic.conveyor.app.ConveyorBuild;
import hydraulic.conveyor.app.MachineScope;
import hydraulic.conveyor.config.views.AppConfig;
import hydraulic.factory.builds.Summarizable;
import hydraulic.factory.tasks.BuildTask;
import hydraulic.factory.tasks.BuildTaskWithResult;
import hydraulic.factory.tasks.Gettable;
import hydraulic.factory.tasks.cached.CachedBuildTask;
import hydraulic.factory.tasks.cached.DiskCacheable;
import hydraulic.types.progress.Progress;

import io.avaje.inject.spi.Builder;
import io.avaje.inject.spi.Generated;

@Generated("io.avaje.inject.generator")
public class DevJDKTask$DI {
    public static void build(Builder builder) {
        if (builder.isAddBeanFor(DevJDKTask.class, CachedBuildTask.class, BuildTaskWithResult.class, BuildTask.class, Summarizable.class, Progress.Trackable.class, Gettable.class, DiskCacheable.class, MachineScope.class)) {
            builder.register(new DevJDKTask(
                    builder.get(ConveyorBuild.class, "!build"),
                    builder.get(AppConfig.class, "!appConfig"),
                    builder.get(LinkerJDKTask.class, "!linkerJDK"),
                    builder.get(Machine.class, "!machine"),
                    builder.get(ProcessedJarsTask.class, "!processedJarsTask"),
                    builder.get(JDKInputsTask.class, "!jdkInputs")));
        }
    }
}
