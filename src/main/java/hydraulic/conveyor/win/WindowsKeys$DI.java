package hydraulic.conveyor.win;

import hydraulic.conveyor.app.WindowsScope;
import hydraulic.conveyor.config.views.AppConfig;
import hydraulic.conveyor.config.views.WindowsConfig;

import io.avaje.inject.spi.Builder;
import io.avaje.inject.spi.Generated;

@Generated("io.avaje.inject.generator")
public class WindowsKeys$DI {
    public static void build(Builder builder) {
        if (builder.isAddBeanFor(WindowsKeys.class, WindowsScope.class)) {
            builder.register(new WindowsKeys(
                    builder.get(AppConfig.class, "!appConfig"),
                    builder.get(WindowsConfig.class, "!windowsConfig")));
        }
    }
}
