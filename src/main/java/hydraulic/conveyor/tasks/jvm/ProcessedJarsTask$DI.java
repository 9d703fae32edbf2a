package hydraulic.conveyor.tasks.jvm;

import hydraulic.conveyor.app.ConveyorBuild;
import hydraulic.conveyor.app.MachineScope;
import hydraulic.conveyor.config.views.AppConfig;
import hydraulic.conveyor.tasks.BaseConfiguredInputsTask;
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
public class ProcessedJarsTask$DI {
    public static void build(Builder builder) {
        if (builder.isAddBeanFor(ProcessedJarsTask.class, CachedBuildTask.class, BuildTaskWithResult.class, BuildTask.class, Summarizable.class, Progress.Trackable.class, Gettable.class, DiskCacheable.class, MachineScope.class)) {
            builder.register(new ProcessedJarsTask(
                    builder.get(ConveyorBuild.class, "!build"),
                    builder.get(BaseConfiguredInputsTask.class, "!baseInputs"),
                    builder.get(JDKInputsTask.class, "!jdkInputsTask"),
                    builder.get(LinkerJDKTask.class, "!linkerJDK"),
                    builder.get(AppConfig.class, "!appConfig")));
        }
    }
}
