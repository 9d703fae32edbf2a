package hydraulic.conveyor.tasks;

import dev.hydraulic.types.machines.CPUArchitecture;
import dev.hydraulic.types.machines.Machine;
import dev.hydraulic.types.machines.OperatingSystem;

import hydraulic.conveyor.app.BaseScope;

import io.avaje.inject.InjectModule;
import io.avaje.inject.spi.DependencyMeta;
import io.avaje.inject.spi.Generated;

@Generated(value = "io.avaje.inject.generator")
@InjectModule(
  requires = {
    BaseScope.class,
    Machine.class,
    OperatingSystem.class,
    CPUArchitecture.class,
  }, customScopeType = "hydraulic.conveyor.app.MachineScope")
public class MachineModule implements io.avaje.inject.spi.Module.Custom {

  private final Class<?>[] provides = new Class<?>[] {
  };

  private final Class<?>[] requires = new Class<?>[] {
    hydraulic.conveyor.app.BaseScope.class,
    dev.hydraulic.types.machines.Machine.class,
    dev.hydraulic.types.machines.OperatingSystem.class,
    dev.hydraulic.types.machines.CPUArchitecture.class,
  };

  private final Class<?>[] requiresPackages = new Class<?>[0];

  private io.avaje.inject.spi.Builder builder;

  private dev.hydraulic.types.machines.Machine machine;

  private dev.hydraulic.types.machines.OperatingSystem operatingSystem;

  private dev.hydraulic.types.machines.CPUArchitecture cpuarchitecture;

  public MachineModule(dev.hydraulic.types.machines.Machine machine, dev.hydraulic.types.machines.OperatingSystem operatingSystem, dev.hydraulic.types.machines.CPUArchitecture cpuarchitecture) {
    this.machine = machine;
    this.operatingSystem = operatingSystem;
    this.cpuarchitecture = cpuarchitecture;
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
    return new Class<?>[] {
      hydraulic.conveyor.tasks.jvm.JDKInputsTask.class,
      hydraulic.conveyor.tasks.BaseConfiguredInputsTask.class,
      hydraulic.conveyor.tasks.electron.ElectronTask.class,
      hydraulic.conveyor.tasks.PackageTask.class,
      hydraulic.conveyor.tasks.AppTask.class,
      hydraulic.conveyor.tasks.jvm.LinkerJDKTask.class,
      hydraulic.conveyor.tasks.jvm.ProcessedJarsTask.class,
      hydraulic.conveyor.tasks.jvm.JVMTask.class,
      hydraulic.conveyor.tasks.jvm.DevJDKTask.class,
      hydraulic.conveyor.tasks.jvm.JVMAppTaskHelper.class,
    };
  }

  @Override
  public void build(io.avaje.inject.spi.Builder builder) {
    builder.withBean(Machine.class, machine);
     builder.withBean(OperatingSystem.class, operatingSystem);
     builder.withBean(CPUArchitecture.class, cpuarchitecture);
    this.builder = builder;build_jvm_JDKInputsTask();
    build_tasks_BaseConfiguredInputsTask();
    build_electron_ElectronTask();
    build_tasks_PackageTask();
    build_tasks_AppTask();
    build_jvm_LinkerJDKTask();
    build_jvm_ProcessedJarsTask();
    build_jvm_JVMTask();
    build_jvm_DevJDKTask();
    build_jvm_JVMAppTaskHelper();
  }

  @DependencyMeta(type = "hydraulic.conveyor.tasks.jvm.JDKInputsTask", provides = {
    "hydraulic.factory.config.AbstractLayoutTreeTask",
    "hydraulic.factory.tasks.cached.CachedTreeTask",
    "hydraulic.factory.tasks.cached.CachedBuildTask",
    "hydraulic.factory.tasks.cached.SummarizablePathTask",
    "hydraulic.factory.builds.Summarizable",
    "hydraulic.factory.tasks.BuildTaskWithResult<java.nio.file.Path>",
    "hydraulic.factory.tasks.BuildTask",
    "hydraulic.factory.builds.Summarizable",
    "hydraulic.factory.tasks.BuildTaskWithResult<T>",
    "hydraulic.factory.tasks.BuildTask",
    "hydraulic.factory.builds.Summarizable",
    "hydraulic.factory.builds.Summarizable",
    "hydraulic.types.progress.Progress.Trackable",
    "hydraulic.factory.tasks.Gettable",
    "hydraulic.factory.tasks.cached.DiskCacheable<T>",
  }, dependsOn = {
    "hydraulic.conveyor.app.ConveyorBuild",
    "dev.hydraulic.types.machines.Machine",
    "hydraulic.conveyor.config.views.AppConfig",
  })
  protected void build_jvm_JDKInputsTask() {
    hydraulic.conveyor.tasks.jvm.JDKInputsTask$DI.build(builder);
  }

  @DependencyMeta(type = "hydraulic.conveyor.tasks.BaseConfiguredInputsTask", provides = {
    "hydraulic.factory.config.AbstractLayoutTreeTask",
    "hydraulic.factory.tasks.cached.CachedTreeTask",
    "hydraulic.factory.tasks.cached.CachedBuildTask",
    "hydraulic.factory.tasks.cached.SummarizablePathTask",
    "hydraulic.factory.builds.Summarizable",
    "hydraulic.factory.tasks.BuildTaskWithResult<java.nio.file.Path>",
    "hydraulic.factory.tasks.BuildTask",
    "hydraulic.factory.builds.Summarizable",
    "hydraulic.factory.tasks.BuildTaskWithResult<T>",
    "hydraulic.factory.tasks.BuildTask",
    "hydraulic.factory.builds.Summarizable",
    "hydraulic.factory.builds.Summarizable",
    "hydraulic.types.progress.Progress.Trackable",
    "hydraulic.factory.tasks.Gettable",
    "hydraulic.factory.tasks.cached.DiskCacheable<T>",
  }, dependsOn = {
    "hydraulic.conveyor.app.ConveyorBuild",
    "hydraulic.conveyor.config.views.AppConfig",
    "dev.hydraulic.types.machines.Machine",
  })
  protected void build_tasks_BaseConfiguredInputsTask() {
    hydraulic.conveyor.tasks.BaseConfiguredInputsTask$DI.build(builder);
  }

  @DependencyMeta(type = "hydraulic.conveyor.tasks.electron.ElectronTask", provides = {
    "hydraulic.factory.config.AbstractLayoutTreeTask",
    "hydraulic.factory.tasks.cached.CachedTreeTask",
    "hydraulic.factory.tasks.cached.CachedBuildTask",
    "hydraulic.factory.tasks.cached.SummarizablePathTask",
    "hydraulic.factory.builds.Summarizable",
    "hydraulic.factory.tasks.BuildTaskWithResult<java.nio.file.Path>",
    "hydraulic.factory.tasks.BuildTask",
    "hydraulic.factory.builds.Summarizable",
    "hydraulic.factory.tasks.BuildTaskWithResult<T>",
    "hydraulic.factory.tasks.BuildTask",
    "hydraulic.factory.builds.Summarizable",
    "hydraulic.factory.builds.Summarizable",
    "hydraulic.types.progress.Progress.Trackable",
    "hydraulic.factory.tasks.Gettable",
    "hydraulic.factory.tasks.cached.DiskCacheable<T>",
  }, dependsOn = {
    "hydraulic.conveyor.app.ConveyorBuild",
    "dev.hydraulic.types.machines.Machine",
    "hydraulic.conveyor.config.views.AppConfig",
  })
  protected void build_electron_ElectronTask() {
    hydraulic.conveyor.tasks.electron.ElectronTask$DI.build(builder);
  }

  @DependencyMeta(type = "hydraulic.conveyor.tasks.PackageTask", provides = {
    "hydraulic.factory.tasks.BuildTaskWithResult<java.nio.file.Path>",
    "hydraulic.factory.tasks.BuildTask",
    "hydraulic.factory.builds.Summarizable",
  }, dependsOn = {
    "dev.hydraulic.types.machines.Machine",
    "hydraulic.conveyor.app.ConveyorBuild",
  })
  protected void build_tasks_PackageTask() {
    hydraulic.conveyor.tasks.PackageTask$DI.build(builder);
  }

  @DependencyMeta(type = "hydraulic.conveyor.tasks.AppTask", provides = {
    "hydraulic.factory.tasks.BuildTaskWithResult<java.nio.file.Path>",
    "hydraulic.factory.tasks.BuildTask",
    "hydraulic.factory.builds.Summarizable",
  }, dependsOn = {
    "dev.hydraulic.types.machines.Machine",
    "hydraulic.conveyor.app.ConveyorBuild",
  })
  protected void build_tasks_AppTask() {
    hydraulic.conveyor.tasks.AppTask$DI.build(builder);
  }

  @DependencyMeta(type = "hydraulic.conveyor.tasks.jvm.LinkerJDKTask", provides = {
    "hydraulic.factory.tasks.cached.CachedBuildTask",
    "hydraulic.factory.tasks.BuildTaskWithResult<T>",
    "hydraulic.factory.tasks.BuildTask",
    "hydraulic.factory.builds.Summarizable",
    "hydraulic.factory.builds.Summarizable",
    "hydraulic.types.progress.Progress.Trackable",
    "hydraulic.factory.tasks.Gettable",
    "hydraulic.factory.tasks.cached.DiskCacheable<T>",
  }, dependsOn = {
    "hydraulic.conveyor.app.ConveyorBuild",
    "hydraulic.conveyor.tasks.jvm.JDKInputsTask",
  })
  protected void build_jvm_LinkerJDKTask() {
    hydraulic.conveyor.tasks.jvm.LinkerJDKTask$DI.build(builder);
  }

  @DependencyMeta(type = "hydraulic.conveyor.tasks.jvm.ProcessedJarsTask", provides = {
    "hydraulic.factory.tasks.cached.CachedBuildTask",
    "hydraulic.factory.tasks.BuildTaskWithResult<T>",
    "hydraulic.factory.tasks.BuildTask",
    "hydraulic.factory.builds.Summarizable",
    "hydraulic.factory.builds.Summarizable",
    "hydraulic.types.progress.Progress.Trackable",
    "hydraulic.factory.tasks.Gettable",
    "hydraulic.factory.tasks.cached.DiskCacheable<T>",
  }, dependsOn = {
    "hydraulic.conveyor.app.ConveyorBuild",
    "hydraulic.conveyor.tasks.BaseConfiguredInputsTask",
    "hydraulic.conveyor.tasks.jvm.JDKInputsTask",
    "hydraulic.conveyor.tasks.jvm.LinkerJDKTask",
    "hydraulic.conveyor.config.views.AppConfig",
  })
  protected void build_jvm_ProcessedJarsTask() {
    hydraulic.conveyor.tasks.jvm.ProcessedJarsTask$DI.build(builder);
  }

  @DependencyMeta(type = "hydraulic.conveyor.tasks.jvm.JVMTask", provides = {
    "hydraulic.factory.tasks.cached.CachedBuildTask",
    "hydraulic.factory.tasks.BuildTaskWithResult<T>",
    "hydraulic.factory.tasks.BuildTask",
    "hydraulic.factory.builds.Summarizable",
    "hydraulic.factory.builds.Summarizable",
    "hydraulic.types.progress.Progress.Trackable",
    "hydraulic.factory.tasks.Gettable",
    "hydraulic.factory.tasks.cached.DiskCacheable<T>",
  }, dependsOn = {
    "hydraulic.conveyor.app.ConveyorBuild",
    "hydraulic.conveyor.config.views.AppConfig",
    "hydraulic.conveyor.tasks.jvm.LinkerJDKTask",
    "hydraulic.conveyor.tasks.jvm.JDKInputsTask",
    "dev.hydraulic.types.machines.Machine",
    "hydraulic.conveyor.tasks.jvm.ProcessedJarsTask",
  })
  protected void build_jvm_JVMTask() {
    hydraulic.conveyor.tasks.jvm.JVMTask$DI.build(builder);
  }

  @DependencyMeta(type = "hydraulic.conveyor.tasks.jvm.DevJDKTask", provides = {
    "hydraulic.factory.tasks.cached.CachedBuildTask",
    "hydraulic.factory.tasks.BuildTaskWithResult<T>",
    "hydraulic.factory.tasks.BuildTask",
    "hydraulic.factory.builds.Summarizable",
    "hydraulic.factory.builds.Summarizable",
    "hydraulic.types.progress.Progress.Trackable",
    "hydraulic.factory.tasks.Gettable",
    "hydraulic.factory.tasks.cached.DiskCacheable<T>",
  }, dependsOn = {
    "hydraulic.conveyor.app.ConveyorBuild",
    "hydraulic.conveyor.config.views.AppConfig",
    "hydraulic.conveyor.tasks.jvm.LinkerJDKTask",
    "dev.hydraulic.types.machines.Machine",
    "hydraulic.conveyor.tasks.jvm.ProcessedJarsTask",
    "hydraulic.conveyor.tasks.jvm.JDKInputsTask",
  })
  protected void build_jvm_DevJDKTask() {
    hydraulic.conveyor.tasks.jvm.DevJDKTask$DI.build(builder);
  }

  @DependencyMeta(type = "hydraulic.conveyor.tasks.jvm.JVMAppTaskHelper", dependsOn = {
    "hydraulic.conveyor.app.ConveyorBuild",
    "dev.hydraulic.types.machines.Machine",
    "hydraulic.conveyor.config.views.AppConfig",
    "hydraulic.conveyor.tasks.BaseConfiguredInputsTask",
    "hydraulic.conveyor.tasks.jvm.JVMTask",
    "hydraulic.conveyor.tasks.jvm.ProcessedJarsTask",
    "hydraulic.conveyor.tasks.jvm.JDKInputsTask",
  })
  protected void build_jvm_JVMAppTaskHelper() {
    hydraulic.conveyor.tasks.jvm.JVMAppTaskHelper$DI.build(builder);
  }

}
