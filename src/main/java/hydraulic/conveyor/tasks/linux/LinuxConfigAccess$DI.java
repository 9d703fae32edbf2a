package hydraulic.conveyor.tasks.linux;

import dev.hydraulic.types.machines.Machine;
import hydraulic.conveyor.app.LinuxScope;
import hydraulic.conveyor.config.views.AppConfig;
import hydraulic.conveyor.config.views.LinuxConfig;
import hydraulic.conveyor.linux.LinuxKeys;
import hydraulic.conveyor.linux.LinuxPackageContentsBuilder;

import io.avaje.inject.spi.Builder;
import io.avaje.inject.spi.Generated;

@Generated("io.avaje.inject.generator")
public class LinuxConfigAccess$DI {
    public static void build(Builder builder) {
        if (builder.isAddBeanFor("linux", LinuxConfigAccess.class, LinuxPackageContentsBuilder.ConfigAccess.class, LinuxScope.class)) {
            builder.register(new LinuxConfigAccess(
                    builder.get(AppConfig.class, "!appConfig"),
                    builder.get(LinuxConfig.class, "!linux"),
                    builder.get(Machine.class, "!machine"),
                    builder.get(LinuxKeys.class, "!keys")));
        }
    }
}
