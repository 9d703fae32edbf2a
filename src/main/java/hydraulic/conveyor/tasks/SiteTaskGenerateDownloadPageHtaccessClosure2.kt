/*
 * Maps a language code to an AddLanguage line, e.g. "en" gives "AddLanguage en .en".
 */
package hydraulic.conveyor.tasks

internal object SiteTaskGenerateDownloadPageHtaccessClosure2 : (String) -> String {
    override fun invoke(it: String): String {
        return "AddLanguage $it .$it"
    }
}
