/*
 * Matches social targets that are LinkedIn company pages, the entries the blocked dialog removes.
 */
package com.dorderio.app.activity.main

import com.dorderio.app.utilities.App
import com.dorderio.app.model.SocialTarget

object LinkedInCompanyPagePredicate : (SocialTarget) -> Boolean {
    override fun invoke(it: SocialTarget) = it.app == App.LINKEDIN && it.isCompanyPage
}
