// Stand-in for AboutLibraries' LibsBuilder (com.mikepenz:aboutlibraries; the served 8.x needs
// unserved navigation and viewbinding artifacts): collects how the open-source licence screen is
// set up and makes the intent that opens it. withActivityTitle and withFields carry the library's
// names; the others carry the shrunk app's: U/V/a0 the switches, X the excluded and Z the added
// libraries, H the intent.
package com.mikepenz.aboutlibraries

import android.content.Context
import android.content.Intent
import java.io.Serializable
import java.lang.reflect.Field

class LibsBuilder : Serializable {
    /** Find libraries on the class path as well as in the string resources. */
    var autoDetect = true

    /** Show each library's version. */
    var showVersion = false

    /** Show each library's licence. */
    var showLicense = false

    /** Ids of libraries left out of the list. */
    var excludeLibraries: Array<String> = arrayOf()

    /** Ids of libraries listed although not detected. */
    var internalLibraries: Array<String> = arrayOf()

    /** Names of the string resources that describe libraries (`define_…`, `library_…`). */
    var fields: Array<String> = arrayOf()

    var activityTitle: String? = null

    fun U(autoDetect: Boolean) = apply { this.autoDetect = autoDetect }

    fun V(showVersion: Boolean) = apply { this.showVersion = showVersion }

    fun a0(showLicense: Boolean) = apply { this.showLicense = showLicense }

    fun X(vararg excludeLibraries: String) = apply { this.excludeLibraries = arrayOf(*excludeLibraries) }

    fun Z(vararg internalLibraries: String) = apply { this.internalLibraries = arrayOf(*internalLibraries) }

    fun withActivityTitle(activityTitle: String) = apply { this.activityTitle = activityTitle }

    fun withFields(fields: Array<Field>) = apply { this.fields = fields.map { it.name }.toTypedArray() }

    /** The intent that opens [clazz] with this set-up ("data") and the title ("ABOUT_LIBRARIES_TITLE"). */
    fun H(context: Context, clazz: Class<*>): Intent =
        Intent(context, clazz)
            .putExtra(BUNDLE_DATA, this)
            .putExtra(BUNDLE_TITLE, activityTitle)

    companion object {
        private const val serialVersionUID = 1L
        const val BUNDLE_DATA = "data"
        const val BUNDLE_TITLE = "ABOUT_LIBRARIES_TITLE"
    }
}
