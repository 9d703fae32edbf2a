package hydraulic.conveyor.tasks.jvm;

import dev.hydraulic.types.machines.Machine;

import hydraulic.conveyor.app.ConveyorBuild;
import hydraulic.conveyor.app.MachineScope;
import hydraulic.conveyor.config.views.AppConfig;
import hydraulic.conveyor.tasks.BaseConfiguredInputsTask;

import io.avaje.inject.spi.Builder;
import io.avaje.inject.spi.Generated;

import java.lang.reflect.Type;

@Generated("io.avaje.inject.generator")
public class JVMAppTaskHelper$DI {

    public static void build(Builder builder) {
        if (builder.isAddBeanFor(new Type[]{JVMAppTaskHelper.class, MachineScope.class})) {
            builder.register(new JVMAppTaskHelper(
                    builder.get(ConveyorBuild.class, "!build"),
                    builder.get(Machine.class, "!machine"),
                    builder.get(AppConfig.class, "!appConfig"),
                    builder.get(BaseConfiguredInputsTask.class, "!baseConfiguredInputs"),
                    builder.get(JVMTask.class, "!jvmTask"),
                    builder.get(ProcessedJarsTask.class, "!processedJarsTask"),
                    builder.get(JDKInputsTask.class, "!jdkInputsTask")
            ));
        }
    }
}
