/*
 * Fixes List<String> as the target type that the list delegate passes to read.
 */
package hydraulic.conveyor.config.views

import hydraulic.kotlin.utils.TypeHolder
import java.lang.reflect.Type

class RequiredListConfigType : TypeHolder<List<String>, Type>()
