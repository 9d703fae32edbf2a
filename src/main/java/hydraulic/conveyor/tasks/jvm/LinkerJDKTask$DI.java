package hydraulic.conveyor.tasks.jvm;

import hydraulic.conveyor.app.ConveyorBuild;
import hydraulic.conveyor.app.MachineScope;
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
public class LinkerJDKTask$DI {
    public static void build(Builder builder) {
        if (builder.isAddBeanFor(LinkerJDKTask.class, CachedBuildTask.class, BuildTaskWithResult.class, BuildTask.class, Summarizable.class, Progress.Trackable.class, Gettable.class, DiskCacheable.class, MachineScope.class)) {
            builder.register(new LinkerJDKTask(
                    builder.get(ConveyorBuild.class, "!build"),
                    builder.get(JDKInputsTask.class, "!jdkInputs")));
        }
    }
}
