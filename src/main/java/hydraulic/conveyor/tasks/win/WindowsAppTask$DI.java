package hydraulic.conveyor.tasks.win;

import dev.hydraulic.types.machines.Machine;
import hydraulic.conveyor.app.ConveyorBuild;
import hydraulic.conveyor.app.WindowsScope;
import hydraulic.conveyor.config.views.AppConfig;
import hydraulic.conveyor.config.views.WindowsConfig;
import hydraulic.conveyor.tasks.BaseConfiguredInputsTask;
import hydraulic.conveyor.tasks.electron.ElectronTask;
import hydraulic.conveyor.tasks.jvm.JVMAppTaskHelper;
import hydraulic.conveyor.win.WindowsKeys;
import hydraulic.factory.builds.Summarizable;
import hydraulic.factory.tasks.BuildTask;
import hydraulic.factory.tasks.BuildTaskWithResult;
import hydraulic.factory.tasks.Gettable;
import hydraulic.factory.tasks.cached.CachedBuildTask;
import hydraulic.factory.tasks.cached.DiskCacheable;
import hydraulic.types.progress.Progress;
import io.avaje.inject.spi.Builder;
import io.avaje.inject.spi.Generated;
import java.lang.reflect.Type;

@Generated("io.avaje.inject.generator")
public class WindowsAppTask$DI {
  public static void build(Builder builder) {
    if (builder.isAddBeanFor(new Type[]{
        WindowsAppTask.class,
        CachedBuildTask.class,
        Gettable.class,
        BuildTaskWithResult.class,
        BuildTask.class,
        Summarizable.class,
        Progress.Trackable.class,
        DiskCacheable.class,
        WindowsScope.class})) {
      WindowsAppTask bean = new WindowsAppTask(builder.get(ConveyorBuild.class, "!build"), builder.get(Machine.class, "!machine"), builder.get(AppConfig.class, "!appConfig"), builder.get(WindowsIconTask.class, "!windowsIcon"), builder.get(WindowsConfig.class, "!windowsConfig"), builder.get(WindowsKeys.class, "!keys"), builder.get(JVMAppTaskHelper.class, "!jvmHelper"), builder.get(BaseConfiguredInputsTask.class, "!baseConfiguredInputs"), builder.getNullable(ElectronTask.class, "!electron"));
      builder.register(bean);
    }
  }
}
