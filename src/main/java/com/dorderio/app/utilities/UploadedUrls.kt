package com.dorderio.app.utilities

/** The size a file uploaded to the server is kept at, as its folder ("/tab/") or its name ("/tab.jpg") */
private val uploadSizeFolder = Regex("/(original|largeweb|web|tab|mobile|thumb)/")
private val uploadSizeName = Regex("/(original|largeweb|web|tab|mobile|thumb)(\\.[A-Za-z0-9]+)$")

/**
 * This address of a file uploaded to the server at the size of [sizePath] ("/thumb/", "/mobile/",
 * "/tab/", "/web/"): the size it names, as a folder or as the file's name, is replaced. An address
 * naming no size is returned as it is.
 */
fun String.reformatUploadedUrl(sizePath: String): String {
    val size = sizePath.trim('/')
    if (size.isEmpty())
        return this
    uploadSizeFolder.findAll(this).lastOrNull()?.let { return replaceRange(it.range, "/$size/") }
    uploadSizeName.find(this)?.let { return replaceRange(it.range, "/$size${it.groupValues[2]}") }
    return this
}
