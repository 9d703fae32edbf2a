/*
 * Holds the boxed java.lang.Boolean type used to read boolean settings.
 */
package hydraulic.conveyor.config.views

import java.lang.reflect.Type

internal class BooleanTypeReader {
  val type: Type = Boolean::class.javaObjectType
}
