package hydraulic.conveyor.app;

import hydraulic.conveyor.config.views.AppConfig;

import io.avaje.inject.InjectModule;
import io.avaje.inject.spi.Builder;
import io.avaje.inject.spi.Generated;

/**
 * The root of the bean scopes: the app's config and the build, which every task takes.
 */
@Generated("io.avaje.inject.generator")
@InjectModule(requires = {AppConfig.class, ConveyorBuild.class}, customScopeType = "hydraulic.conveyor.app.BaseScope")
public class BaseModule implements io.avaje.inject.spi.Module.Custom {
  private final Class<?>[] provides = new Class<?>[0];
  private final Class<?>[] requires = new Class<?>[] {AppConfig.class, ConveyorBuild.class};
  private final Class<?>[] requiresPackages = new Class<?>[0];
  private final AppConfig appConfig;
  private final ConveyorBuild conveyorBuild;

  public BaseModule(AppConfig appConfig, ConveyorBuild conveyorBuild) {
    this.appConfig = appConfig;
    this.conveyorBuild = conveyorBuild;
  }

  @Override
  public Class<?>[] provides() {
    return provides;
  }

  @Override
  public Class<?>[] requires() {
    return requires;
  }

  @Override
  public Class<?>[] requiresPackages() {
    return requiresPackages;
  }

  @Override
  public Class<?>[] classes() {
    return new Class<?>[] {DummyUnnecessaryClass.class};
  }

  @Override
  public void build(Builder builder) {
    builder.withBean(AppConfig.class, appConfig);
    builder.withBean(ConveyorBuild.class, conveyorBuild);
    DummyUnnecessaryClass$DI.build(builder);
  }
}
