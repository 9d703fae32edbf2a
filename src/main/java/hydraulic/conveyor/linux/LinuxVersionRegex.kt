package hydraulic.conveyor.linux

/**
 * Regular expression for a Debian style version string: an upstream version with an optional revision.
 *
 * The `epoch` is not supported.
 */
val linuxVersionRegex = Regex("""^([0-9][A-Za-z0-9.+~]*)(-([0-9][A-Za-z0-9.+~]*))?$""")
