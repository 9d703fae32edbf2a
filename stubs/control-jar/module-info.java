// Stands in for Conveyor's control module (/launchers/control.jar): the module JVMTask links into every app that doesn't
// ship its own, so that the launcher's --add-modules list resolves.
module dev.hydraulic.conveyor.control {
}
