package services

import resources.appResources
import resources.resourceId

/**
 * The companies this build of the app is made for: a white-label build lists its company's keys
 * (domains) in the string array resource "company_keys", its main company first; the app's own
 * build lists none.
 */
class CompanyConfig private constructor() {

    /** The keys of the companies this build is made for, the main one first; null when it names none */
    fun getCompanyKeys(): Array<String>? {
        val id = resourceId("company_keys", "array")
        return if (id != 0) appResources.getStringArray(id).takeIf { it.isNotEmpty() } else null
    }

    companion object {
        /** The configuration of the running build */
        @JvmField
        val current = CompanyConfig()
    }
}
