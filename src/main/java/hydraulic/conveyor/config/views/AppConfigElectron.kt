/*
 * Maps a Typesafe Config to an ElectronConfig view built from it.
 */
package hydraulic.conveyor.config.views

import com.typesafe.config.Config

internal val AppConfigElectron = { it: Config -> ElectronConfig(it) }
