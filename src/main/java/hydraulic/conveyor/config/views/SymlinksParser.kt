/*
 * Maps each string to one key-value pair via splitArrow. With duplicate keys, associate keeps the
 * later entry.
 */
package hydraulic.conveyor.config.views

import hydraulic.kotlin.utils.text.splitArrow
import hydraulic.utils.error.UserError

internal object SymlinksParser: (List<String>) -> Map<String, String> {
  override fun invoke(conf: List<String>): Map<String, String> = conf.associate {
    try {
      @Suppress("UNCHECKED_CAST")
      it.splitArrow(true) as Pair<String, String>
    } catch (e: Throwable) {
      if (e is UserError) throw e
      // Only IllegalArgumentException is wrapped as UserError. Existing UserErrors and other
      // throwables are rethrown unchanged.
      if (e is IllegalArgumentException) throw UserError("Couldn't parse arrow syntax", e)
      else throw e
    }
  }
}
