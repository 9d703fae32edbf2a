/*
 * Describes a download page render as a heading followed by the parameters' string form.
 */
package hydraulic.conveyor.tasks

internal class SiteTaskGenerateDownloadPageClosure(private val params: DownloadPageParams) : () -> String {
    override fun invoke(): String {
        return "Rendering download HTML for:\n" + params
    }
}
