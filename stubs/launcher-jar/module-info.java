// Stands in for Conveyor's launcher module (/launchers/launcher.jar), which every packaged JVM app loads: it holds the
// default GUI entry point that JVMAppTaskHelper gives apps without a GUI of their own.
module hydraulic.conveyor.launcher {
    requires static java.desktop;
    exports hydraulic.conveyor.defaultgui;
}
