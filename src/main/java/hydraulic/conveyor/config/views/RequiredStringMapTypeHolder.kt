/*
 * Carries the Map<String, String> type used when reading required string-map keys.
 */
package hydraulic.conveyor.config.views

import hydraulic.kotlin.utils.TypeHolder

import java.lang.reflect.Type

class RequiredStringMapTypeHolder : TypeHolder<Map<String, String>, Type>()
