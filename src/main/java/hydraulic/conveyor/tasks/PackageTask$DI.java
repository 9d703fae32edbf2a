package hydraulic.conveyor.tasks;

import dev.hydraulic.types.machines.Machine;
import hydraulic.conveyor.app.ConveyorBuild;
import hydraulic.conveyor.app.MachineScope;
import hydraulic.factory.builds.Summarizable;
import hydraulic.factory.tasks.BuildTask;
import hydraulic.factory.tasks.BuildTaskWithResult;

import io.avaje.inject.spi.Builder;
import io.avaje.inject.spi.Generated;
import io.avaje.inject.spi.GenericType;
import java.lang.reflect.Type;
import java.nio.file.Path;

@Generated("io.avaje.inject.generator")
public class PackageTask$DI {
    public static final Type TYPE_BuildTaskWithResultPath = new GenericType<BuildTaskWithResult<Path>>() {}.type();

    public static void build(Builder builder) {
        if (builder.isAddBeanFor(PackageTask.class, TYPE_BuildTaskWithResultPath, BuildTask.class, Summarizable.class, MachineScope.class)) {
            builder.register(new PackageTask(
                    builder.get(Machine.class, "!machine"),
                    builder.get(ConveyorBuild.class, "!conveyorBuild")));
        }
    }
}
