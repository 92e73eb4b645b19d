package w

import config.AppInfo

/** Tables of the app's file types, for the Java code that reads them as fields (see [AppInfo.mimeTypes]). */
object AddressRules {
    /** The media type of each download format, by the format's name in lower case ("pdf", "jpg" …). */
    @JvmField
    val formatNames: Map<String, String> = AppInfo.mimeTypes

    /** The media type of each file extension (lower case, no dot). */
    @JvmField
    val mimeTypesByExtension: Map<String, String> = AppInfo.mimeTypes
}
