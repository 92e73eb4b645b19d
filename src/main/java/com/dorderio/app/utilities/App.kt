package com.dorderio.app.utilities

import android.content.Context
import android.content.pm.PackageManager
import androidx.annotation.ColorRes
import androidx.annotation.DrawableRes
import androidx.annotation.StringRes
import com.dorderio.app.BuildConfig
import com.dorderio.flyers.R
import resources.appContext

/**
 * The apps the app talks about: [THIS] app itself, its sister apps (the ones it opens, offers in
 * "more apps" and sends users to for a plan), the social networks it schedules posts to and signs
 * in with, and the file sources it imports from.
 *
 * Each has the package it is installed as, its name, its icon, and for the social networks what
 * the post scheduler can do with it. The sister apps' packages are placeholders in this app's own
 * id space (`com.dorderio.…`); the outside apps' packages are placeholders in the `example.` space,
 * not their stores' ids.
 */
enum class App(
    /** The package the app is installed as on a device. */
    val packageName: String,
    /** The name's string resource, or 0 when [fixedName] is the name. */
    @StringRes private val nameRes: Int,
    /** The name when it is not a resource (the outside apps' own names, which are not translated). */
    private val fixedName: String?,
    /** The build flavour ([BuildConfig.FLAVOR]) that builds this app, if this source builds it. */
    private val flavor: String?,
    /** The app's icon. */
    @DrawableRes val iconRes: Int,
    /** The post scheduler can post as the user (to the user's own profile or boards). */
    val canPostToProfile: Boolean = false,
    /** The post scheduler can post to pages the user manages. */
    val canPostToPages: Boolean = false,
    /**
     * A social network the post scheduler offers: it posts there directly when it can post to a
     * profile or to pages, otherwise it reminds the user to post.
     */
    val isAvailable: Boolean = false
) {
    /** This app, whatever its build: its package is the one running. */
    THIS(BuildConfig.APPLICATION_ID, R.string.app_name, null, null, R.drawable.app_logomark),

    /** The flyers and posters app, built here as flavour "dorderioFlyr". */
    FLUER("com.dorderio.flyers", R.string.app_name, null, "dorderioFlyr", R.drawable.app_logomark),

    /** The design studio, the family's main app. */
    DORDERIO("com.dorderio.studio", R.string.app_name_full, null, null, R.drawable.app_logomark),

    /** The design studio's business edition, built here as flavour "dorderioPro". */
    DORDERIO_PRO("com.dorderio.studio.pro", R.string.app_name_full, null, "dorderioPro", R.drawable.app_logomark),

    /** The PDF editor, built here as flavour "dorderioPdf". */
    PDF_EDITOR("com.dorderio.pdfeditor.app", R.string.app_pdf_editor, null, "dorderioPdf", R.drawable.ic_picture_as_pdf_24dp),

    /** The PDF editor's paid edition. */
    PDF_EDITOR_PRO("com.dorderio.pdfeditor.pro", R.string.app_pdf_editor, null, null, R.drawable.ic_picture_as_pdf_24dp),

    /** The video editor, built here as flavour "dorderioVideo". */
    VIDEO_EDITOR("com.dorderio.video", R.string.app_video_editor, null, "dorderioVideo", R.drawable.ic_video_library_24dp),

    /** The book cover designer for Wattpad stories, built here as flavour "dorderioWatt" (micro app WATT). */
    WATT("com.dorderio.bookcovers", R.string.layout_book_cover_designer, null, "dorderioWatt", R.drawable.app_logomark),

    /** The writing assistant. */
    COMMUNICATOR_AI("com.dorderio.communicator", R.string.layout_communicator, null, null, R.drawable.app_logomark),

    /** The story platform that book covers are shared to. */
    WATTPAD("example.wattpad", 0, "Wattpad", null, R.drawable.ic_share_24dp),

    /** The story platform's beta app. */
    WATTPAD_BETA("example.wattpad.beta", 0, "Wattpad Beta", null, R.drawable.ic_share_24dp),

    FACEBOOK("example.facebook", R.string.facebook, null, null, R.drawable.source_facebook_large, canPostToPages = true, isAvailable = true),

    TWITTER("example.twitter", R.string.twitter, null, null, R.drawable.ic_share_24dp, canPostToProfile = true, isAvailable = true),

    /** Posts are not made for the user here: the scheduler reminds the user to post. */
    INSTAGRAM("example.instagram", R.string.instagram, null, null, R.drawable.ic_photo_library_24dp, isAvailable = true),

    PINTEREST("example.pinterest", 0, "Pinterest", null, R.drawable.ic_share_24dp, canPostToProfile = true, isAvailable = true),

    /** The scheduler posts to the user's profile; company pages are not open to outside apps. */
    LINKEDIN("example.linkedin", 0, "LinkedIn", null, R.drawable.ic_share_24dp, canPostToProfile = true, isAvailable = true),

    YOUTUBE("example.youtube", 0, "YouTube", null, R.drawable.ic_play_arrow_black_24px),

    GOOGLE_PLUS("example.googleplus", 0, "Google+", null, R.drawable.source_google),

    /** The device's own files (the system document picker). */
    DOCUMENTS("example.documents", 0, "Documents", null, R.drawable.document),

    GOOGLE_DRIVE("example.googledrive", 0, "Google Drive", null, R.drawable.ic_insert_drive_file_24dp),

    ONEDRIVE("example.onedrive", 0, "OneDrive", null, R.drawable.ic_insert_drive_file_24dp),

    DROPBOX("example.dropbox", 0, "Dropbox", null, R.drawable.ic_insert_drive_file_24dp);

    /** The app's name, as the screens show it. */
    val label: String
        get() = if (nameRes != 0) appContext.getString(nameRes) else fixedName.orEmpty()

    /** The app's name; see [label]. */
    val title: String get() = label

    /** The app's name; see [label]. */
    fun title(): String = label

    /** The app's name; see [label]. */
    fun displayName(): String = label

    /** The app's name; see [label]. */
    val displayName: String get() = label

    /** The app's name; see [label]. */
    val appName: String get() = label

    /** The app's key in lower case ("facebook", "pdf_editor"), as the server and the sign-in links name it. */
    val key: String get() = name.lowercase()

    /** The app's icon; see [iconRes]. */
    @get:DrawableRes
    val icon: Int get() = iconRes

    /** The app's icon; see [iconRes]. */
    @get:DrawableRes
    val iconResId: Int get() = iconRes

    /** The network's icon; see [iconRes]. */
    fun iconRes(): Int = iconRes

    /** The colour of the network's icon; see [colorResId]. */
    fun colorRes(): Int = colorResId

    /** Whether the app can be chosen now; see [isAvailable]. */
    @JvmName("isAvailableNow")
    fun isAvailable(): Boolean = isAvailable

    /** The colour behind the app's icon on a scheduled post's account. */
    @get:ColorRes
    val colorResId: Int get() = if (isPublishable) R.color.accent else R.color.iconInactive

    /** The app's logo, as the network list shows it; see [iconRes]. */
    @get:DrawableRes
    val logoRes: Int get() = iconRes

    /** The background of the app's sign-in button and list icon. */
    @get:DrawableRes
    val backgroundRes: Int get() = R.drawable.circle_accent

    /**
     * What adding an account of this network does: sign in where the scheduler posts for the user,
     * add reminders where it only reminds.
     */
    @get:StringRes
    val actionTextRes: Int
        get() = if (canPostToProfile || canPostToPages) R.string.sign_in else R.string.add_reminders

    /** The post scheduler posts to the user's own profile (or boards) on this network. */
    val supportsDirectPosting: Boolean get() = canPostToProfile

    /** The post scheduler posts to pages the user manages on this network. */
    val supportsServerPosting: Boolean get() = canPostToPages

    /**
     * The post scheduler publishes posts here for the user, to the profile or to pages; on the other
     * networks it only reminds the user (with a push notification) to post.
     */
    val isPublishable: Boolean get() = canPostToProfile || canPostToPages

    /** An account on this network is linked by signing in, for the scheduler to post with; see [isPublishable]. */
    val isLinkable: Boolean get() = isPublishable

    /** The network's name as the scheduling server names it (`social_network_type`): the [key]. */
    fun toSerialName(): String = key

    /** The id of the app's store listing (its package). */
    val packageId: String get() = packageName

    /** The id of the app's store listing; see [packageId]. */
    fun packageId(): String = packageName

    /** The id of the app's store listing, as the store opener takes it; see [packageId]. */
    val store: String get() = packageName

    /** The app's page on the Play Store. */
    val googlePlayStore: String get() = "https://play.google.com/store/apps/details?id=$packageName"

    /** The package the app is installed as: for [THIS], the package that is running. */
    fun appPackageName(): String = if (this == THIS) appContext.packageName else packageName

    /** True when the app is installed on this device ([THIS] always is). */
    fun isInstalled(context: Context): Boolean = this == THIS || isPackageInstalled(packageName, context)

    /** True when this is the app that is running: [THIS], or the app this build is ([current]). */
    fun isCurrent(): Boolean = this == THIS || this == current

    /**
     * The OAuth `state` this app sends when it asks the network to sign the user in: its own
     * package, then the network's key ("com.dorderio.flyers:pinterest"). The redirect reads the
     * package back to find which installed app asked.
     */
    fun oauthState(): String = "${appContext.packageName}:$key"

    companion object {
        /** The book cover designer: the [WATT] app. */
        val BOOK_COVER_DESIGNER: App get() = WATT

        /** The app this build is, by its flavour ([BuildConfig.FLAVOR]); [THIS] when no entry is built by it. */
        val current: App
            get() = values().firstOrNull { it.flavor == BuildConfig.FLAVOR } ?: THIS

        /** The packages of the sister apps, which links to the site should not open in. */
        fun packageNames(): Array<String> =
            values().filter { it.packageName.startsWith("com.dorderio.") }.map { it.packageName }.distinct().toTypedArray()

        /** True when the package [packageName] is installed on this device. */
        fun isPackageInstalled(packageName: String, context: Context): Boolean = try {
            context.packageManager.getPackageInfo(packageName, 0)
            true
        } catch (e: PackageManager.NameNotFoundException) {
            false
        }

        /** True when the package [packageName] is installed; see [isPackageInstalled]. */
        fun isInstalled(packageName: String, context: Context): Boolean = isPackageInstalled(packageName, context)
    }
}
