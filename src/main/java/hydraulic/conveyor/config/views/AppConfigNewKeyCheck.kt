/*
 * Scans every list-valued inputs path, plus the Sparkle framework and site inputs paths, for
 * object entries carrying an extract key, and throws when the target level is below 3. It then
 * widens the shared AppConfig.compatibilityLevelsToNewKeys entry for level 2 with the options keys
 * of each app.jvm.cli command. It returns that same shared map, so callers see the mutation.
 */
package hydraulic.conveyor.config.views

import com.typesafe.config.Config
import com.typesafe.config.ConfigObject
import com.typesafe.config.ConfigValue
import com.typesafe.config.ConfigValueType
import hydraulic.config.UsingKeyFromFutureSchemaException
import hydraulic.config.read
import hydraulic.kotlin.utils.text.braceExpand

// Rejects input "extract" keys below compatibility level 3 and records the app.jvm.cli option keys as new at level 2.
internal val AppConfigNewKeyCheck = { config: Config, targetLevel: Int ->
    val globsAffectedByNew = braceExpand(
        "app{,{,.jvm}{.windows{,.amd64},.mac{,.amd64,.aarch64},.linux{,.amd64,.aarch64}{,.glibc}}}.inputs"
    ) + "app.mac.sparkle-framework" + "app.site.inputs"

    for(prefix in globsAffectedByNew) {
        // Checking hasPath first matters because Typesafe getValue throws on a missing path;
        // non-list values are skipped entirely.
        if(config.hasPath(prefix) && config.getValue(prefix).valueType() == ConfigValueType.LIST) {
            config.read<List<ConfigValue>>(prefix, NewKeyCheckTypeHolder().type)?.forEachIndexed { i, v ->
                if(v.valueType() == ConfigValueType.OBJECT) {
                    // Plain string entries cannot carry extract, so only object entries are
                    // inspected.
                    if((v as ConfigObject).containsKey("extract")) {
                        if(targetLevel < 3)
                            // For example, index 0 under app.inputs is reported as
                            // app.inputs.[0].extract, needing level 3.
                            throw UsingKeyFromFutureSchemaException("$prefix.[$i].extract", 3)
                    }
                }
            }
        }
    }

    if(config.hasPath("app.jvm.cli")) {
        val jvmCliValue = config.getValue("app.jvm.cli")
        if(jvmCliValue.valueType() == ConfigValueType.OBJECT) {
            // The !! requires a level 2 entry to already exist in the shared map.
            AppConfig.compatibilityLevelsToNewKeys[2] =
                AppConfig.compatibilityLevelsToNewKeys[2]!! +
                        ((jvmCliValue as ConfigObject).keys.flatMap { k ->
                            AppConfig.prefixToJVMOptionsKey("app.jvm.cli.$k.")
                        })
        }
    }

    AppConfig.compatibilityLevelsToNewKeys
}
