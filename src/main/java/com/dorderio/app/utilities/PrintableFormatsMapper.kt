/*
 * Yields only an account's printable formats, as a lazily filtered sequence.
 */
package com.dorderio.app.utilities

import com.dorderio.app.model.AccountInfo
import com.dorderio.app.model.CachedAccount

object PrintableFormatsMapper : (AccountInfo) -> Sequence<CachedAccount> {
    override fun invoke(category: AccountInfo): Sequence<CachedAccount> =
        category.formats.asSequence().filter(CachedAccount::isPrintable)
}
