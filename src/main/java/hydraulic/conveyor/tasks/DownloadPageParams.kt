package hydraulic.conveyor.tasks

import java.net.URI

/** What the download.html template renders: `data` in the template. */
data class DownloadPageParams(
    val displayName: String,
    val version: String,
    val downloads: Map<String, Download>,
    val logoPath: String?,
    val logoSize: Int,
    val languageCodes: List<String>,
    val baseURL: URI,
    val extraHeaderHTML: String,
    val generator: String,
) {
    data class Download(val url: String)
}
