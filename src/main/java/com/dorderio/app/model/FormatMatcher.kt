/*
 * Invoked once per (format, element) pair, it records a match in the two shared Ref holders, which
 * the caller reads after iterating. A format named by projectFormat, by name or by id, is tested
 * with approximate size forced on and replaces any earlier pick; otherwise only the first matching
 * format is kept.
 */
package com.dorderio.app.model

import kotlin.jvm.internal.Ref
import com.dorderio.app.model.AccountInfo
import com.dorderio.app.model.CachedAccount
import com.dorderio.app.model.ProjectPage

class FormatMatcher(
    val projectPage: ProjectPage,
    val projectFormat: String?,
    val matchingFormat: Ref.ObjectRef<CachedAccount?>,
    val pdf: Boolean,
    val onlyBySize: Boolean,
    val onlyById: Boolean,
    val approximateSize: Boolean,
    val formatSection: Ref.ObjectRef<AccountInfo?>
) : (CachedAccount, AccountInfo) -> Unit {

    fun checkMatch(format: CachedAccount, element: AccountInfo) {
        if ((projectFormat != null && (format.name == projectFormat || format.id.toString() == projectFormat) && projectPage.matches(format, pdf, onlyBySize, onlyById, true))
            || (matchingFormat.element == null && projectPage.matches(format, pdf, onlyBySize, onlyById, approximateSize))) {
            formatSection.element = element
            matchingFormat.element = format
        }
    }

    override fun invoke(p1: CachedAccount, p2: AccountInfo) = checkMatch(p1, p2)
}
