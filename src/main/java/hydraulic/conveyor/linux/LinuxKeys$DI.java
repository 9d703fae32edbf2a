package hydraulic.conveyor.linux;

import hydraulic.conveyor.app.LinuxScope;
import hydraulic.conveyor.config.views.AppConfig;
import hydraulic.conveyor.config.views.LinuxConfig;

import io.avaje.inject.spi.Builder;
import io.avaje.inject.spi.Generated;

@Generated("io.avaje.inject.generator")
public class LinuxKeys$DI {
    public static void build(Builder builder) {
        if (builder.isAddBeanFor(LinuxKeys.class, LinuxScope.class)) {
            builder.register(new LinuxKeys(
                    builder.get(AppConfig.class, "!appConfig"),
                    builder.get(LinuxConfig.class, "!linuxConfig")));
        }
    }
}
