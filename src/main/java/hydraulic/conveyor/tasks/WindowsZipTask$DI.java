package hydraulic.conveyor.tasks;

import dev.hydraulic.types.machines.Machine;

import hydraulic.conveyor.app.ConveyorBuild;
import hydraulic.conveyor.app.WindowsScope;
import hydraulic.conveyor.config.views.AppConfig;
import hydraulic.conveyor.tasks.win.WindowsAppTask;
import hydraulic.factory.builds.Summarizable;
import hydraulic.factory.tasks.BuildTask;
import hydraulic.factory.tasks.BuildTaskWithResult;
import hydraulic.factory.tasks.Gettable;
import hydraulic.factory.tasks.cached.CachedBuildTask;
import hydraulic.factory.tasks.cached.DiskCacheable;
import hydraulic.factory.tasks.std.ArchiveTask;
import hydraulic.types.progress.Progress;

import io.avaje.inject.spi.Builder;
import io.avaje.inject.spi.Generated;

@Generated("io.avaje.inject.generator")
public class WindowsZipTask$DI {
	public static void build(Builder builder) {
		if (builder.isAddBeanFor(WindowsZipTask.class, ArchiveTask.class, CachedBuildTask.class, BuildTaskWithResult.class, BuildTask.class, Summarizable.class, Progress.Trackable.class, Gettable.class, DiskCacheable.class, WindowsScope.class)) {
			builder.register(new WindowsZipTask(builder.get(ConveyorBuild.class, "!build"),
				builder.get(AppConfig.class, "!appConfig"),
				builder.get(WindowsAppTask.class, "!input"),
				builder.get(Machine.class, "!machine")));
		}
	}
}
