package hydraulic.conveyor.tasks.mac;

import hydraulic.conveyor.app.MacScope;
import hydraulic.conveyor.config.views.AppConfig;
import hydraulic.conveyor.config.views.MacConfig;
import hydraulic.conveyor.mac.MacKeys;

import io.avaje.inject.spi.Builder;
import io.avaje.inject.spi.Generated;

@Generated("io.avaje.inject.generator")
public class MacConfigAccess$DI {
    public static void build(Builder builder) {
        if (builder.isAddBeanFor(MacConfigAccess.class, MacScope.class)) {
            builder.register(new MacConfigAccess(
                    builder.get(AppConfig.class, "!appConfig"),
                    builder.get(MacConfig.class, "!macConfig"),
                    builder.get(MacKeys.class, "!keys")));
        }
    }
}
