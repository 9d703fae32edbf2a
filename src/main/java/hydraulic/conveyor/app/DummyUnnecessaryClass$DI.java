package hydraulic.conveyor.app;

import io.avaje.inject.spi.Builder;
import io.avaje.inject.spi.Generated;

@Generated("io.avaje.inject.generator")
public class DummyUnnecessaryClass$DI {
    public static void build(Builder builder) {
        if (builder.isAddBeanFor(DummyUnnecessaryClass.class, BaseScope.class)) {
            builder.register(new DummyUnnecessaryClass());
        }
    }
}
