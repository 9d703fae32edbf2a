/*
 * A user error whose message rejects building for Apple Silicon without Intel Macs.
 */
package hydraulic.conveyor.config.views

import hydraulic.utils.error.UserError

class NoSupportedMachinesException : UserError(
  "You requested a build for Apple Silicon but not Intel Macs, which is currently unsupported (and a bad idea anyway)."
)
