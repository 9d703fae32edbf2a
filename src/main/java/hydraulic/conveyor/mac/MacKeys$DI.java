package hydraulic.conveyor.mac;

import hydraulic.conveyor.app.ConveyorBuild;
import hydraulic.conveyor.app.MacScope;
import hydraulic.conveyor.config.views.AppConfig;
import hydraulic.conveyor.config.views.MacConfig;

import io.avaje.inject.spi.Builder;
import io.avaje.inject.spi.Generated;

@Generated("io.avaje.inject.generator")
public class MacKeys$DI {
    public static void build(Builder builder) {
        if (builder.isAddBeanFor(MacKeys.class, MacScope.class)) {
            builder.register(new MacKeys(
                    builder.get(AppConfig.class, "!appConfig"),
                    builder.get(MacConfig.class, "!macConfig"),
                    builder.get(ConveyorBuild.class, "!build")));
        }
    }
}
