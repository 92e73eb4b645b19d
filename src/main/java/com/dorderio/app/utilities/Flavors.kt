@file:JvmName("UsageKt")
@file:JvmMultifileClass

package com.dorderio.app.utilities

import android.os.Build
import com.dorderio.app.BuildConfig
import config.ConfigLoader

// Which app this build is. BuildConfig.FLAVOR names the product, then its app: "dorderioFlyr" is the
// Flyr app (flyers and posters), "dorderioPro" the Dorderio business app, "dorderioPdf" and
// "dorderioVideo" the PDF and video editors, and the other micro apps ("dorderioLogo",
// "dorderioWatt" …) carry the name of their MicroApp.

/** The app part of the build's flavour, in lower case ("flyr" for "dorderioFlyr"). */
val appKey: String = BuildConfig.FLAVOR.indexOfFirst { it.isUpperCase() }
    .let { if (it < 0) "" else BuildConfig.FLAVOR.substring(it).lowercase() }

/** The key of this build's app in the server's per-app sign-in settings; see [appKey]. */
val appAuthKey: String get() = appKey

/** The micro app this build is about (its formats and offers), or null for an app that is none of them. */
fun currentMicroApp(): MicroApp? = MicroApp.values().firstOrNull { it.name.equals(appKey, ignoreCase = true) }

/** True in the Flyr app's build ("dorderioFlyr"), the main app of the family. */
val isDorderioFlyr: Boolean get() = BuildConfig.FLAVOR == "dorderioFlyr"

/** True in the Flyr app's build; see [isDorderioFlyr]. */
@JvmName("isDorderioFlyrFunction")
fun isDorderioFlyr(): Boolean = isDorderioFlyr

/** True in the Dorderio business app's build ("dorderioPro"). */
val isDorderioApp: Boolean get() = appKey == "pro"

/** True in the Dorderio business app's build; see [isDorderioApp]. */
@JvmName("isDorderioAppFunction")
fun isDorderioApp(): Boolean = isDorderioApp

/**
 * True in the accounts build ("dorderioAccounts"), whose drawer lists the user's PDFs among its
 * items; false in every other build, this Flyr one included.
 */
val isAccounts: Boolean get() = appKey == "accounts"

/** True in the Dorderio app, the flagship whose brand kit is called "Assets"; see [isDorderioApp]. */
val isFlagshipApp: Boolean get() = isDorderioApp

/** True in the Dorderio app, whose brand kit needs no sign-in to start; see [isDorderioApp]. */
val isBrandKitApp: Boolean get() = isDorderioApp

/** True in an app that holds the post scheduler itself: Dorderio, or the social posts micro app. */
fun isSchedulerApp(): Boolean = isDorderioApp || currentMicroApp() == MicroApp.SOMP

/** True in the legacy build of the PDF app ("dorderioPdfLegacy"), whose requests name the flavour "paid". */
fun isPdfLegacyFlavor(): Boolean = appKey == "pdflegacy"

/** True in a build of the PDF app ("dorderioPdf", or its legacy build). */
val isPdfFlavor: Boolean get() = appKey == "pdf" || isPdfLegacyFlavor()

/** True in a build of the PDF app; see [isPdfFlavor]. */
@JvmName("isPdfFlavorFunction")
fun isPdfFlavor(): Boolean = isPdfFlavor

/** True in a build of the PDF app; see [isPdfFlavor]. */
val isPdfApp: Boolean get() = isPdfFlavor

/** True in a build of the PDF app; see [isPdfFlavor]. */
@JvmName("isPdfAppFunction")
fun isPdfApp(): Boolean = isPdfFlavor

/** True in a build of the PDF app; see [isPdfFlavor]. */
fun isPdfEditorApp(): Boolean = isPdfFlavor

/** True in the video editor's build ("dorderioVideo"). */
val isFlyrVideoApp: Boolean get() = appKey == "video"

/** True in the video editor's build; see [isFlyrVideoApp]. */
@JvmName("isFlyrVideoAppFunction")
fun isFlyrVideoApp(): Boolean = isFlyrVideoApp

/** True in the video editor's build; see [isFlyrVideoApp]. */
val isVideoApp: Boolean get() = isFlyrVideoApp

/** True in the video editor's build; see [isFlyrVideoApp]. */
@JvmName("isVideoAppFunction")
fun isVideoApp(): Boolean = isFlyrVideoApp

/**
 * True in the build of a micro app other than the Flyr app itself (its own formats, texts and
 * offers; requests then name its flavour instead of "dorderioFlyr").
 */
val isAppFlavorSet: Boolean get() = currentMicroApp().let { it != null && it != MicroApp.FLYR }

/** True in the build of a micro app other than the Flyr app; see [isAppFlavorSet]. */
@JvmName("isAppFlavorSetFunction")
fun isAppFlavorSet(): Boolean = isAppFlavorSet

/** True in the build of a micro app other than the Flyr app; see [isAppFlavorSet]. */
fun hasCustomFlavor(): Boolean = isAppFlavorSet

/** True in the build of a micro app other than the Flyr app; see [isAppFlavorSet]. */
val isMicroApp: Boolean get() = isAppFlavorSet

/** True where the Dorderio branding is shown: every build but a micro app's own; see [isAppFlavorSet]. */
val hasDorderioBranding: Boolean get() = !isAppFlavorSet

/** True in the Flyr app itself, which offers every format: no other product and no micro app of its own. */
val isMainApp: Boolean get() = isDorderioFlyr && !isAppFlavorSet

/** True in the Flyr app itself; see [isMainApp]. */
@JvmName("isMainAppFunction")
fun isMainApp(): Boolean = isMainApp

/** True in the Flyr app itself; see [isMainApp]. */
val isMainAppFlavor: Boolean get() = isMainApp

/** True in a build of another product than the Flyr app (Dorderio, the PDF or video editor …). */
val isAlternateFlavor: Boolean get() = !isDorderioFlyr

/** True in the flyers app: the build whose micro app is the flyers one (FLYR). */
val isFlyerFlavor: Boolean get() = currentMicroApp() == MicroApp.FLYR

/** True in the flyers app; see [isFlyerFlavor]. */
val isFlyerApp: Boolean get() = isFlyerFlavor

/** True in the flyers app; see [isFlyerFlavor]. */
val isFlyrFlavor: Boolean get() = isFlyerFlavor

/** True in the templates app ("dorderioTemplates"), which is about browsing templates. */
val isTemplatesFlavor: Boolean get() = appKey == "templates"

/** True in the Wattpad book covers app (WATT). */
val isWattApp: Boolean get() = currentMicroApp() == MicroApp.WATT

/** True in the Wattpad book covers app; see [isWattApp]. */
@JvmName("isWattAppFunction")
fun isWattApp(): Boolean = isWattApp

/** True in the grids and collages app (COLL). */
val isGridsMicroApp: Boolean get() = currentMicroApp() == MicroApp.COLL

/**
 * True in a micro app of its own (see [isAppFlavorSet]) other than the grids app: it offers its own
 * formats, which no paper measurement unit filters.
 */
val isFlyrNonGrids: Boolean get() = isAppFlavorSet && !isGridsMicroApp

/** True in an app whose formats are all digital (none printable). */
fun isDigitalApp(): Boolean = currentMicroApp()?.hasPrintableFormats == false

// The build and the servers

/** True in a debug build. */
val isDebugBuild: Boolean get() = BuildConfig.DEBUG

/** True in a debug build; see [isDebugBuild]. */
@JvmName("isDebugBuildFunction")
fun isDebugBuild(): Boolean = isDebugBuild

/** True in a build of the staging type, which talks to the staging servers. */
val isStagingBuild: Boolean get() = BuildConfig.BUILD_TYPE == "staging"

/**
 * True while the app talks to the production servers: a release build of the production type
 * whose base URL is not overridden ([ConfigLoader]).
 */
val isProductionServer: Boolean
    get() = !ConfigLoader.isEnvironmentOverridden && !isStagingBuild && !ConfigLoader.isQa && !isDebugBuild

/** What the app tells the API it is: the app and its version, then the device. */
val userAgent: String
    @JvmName("userAgent") get() = "${BuildConfig.APPLICATION_ID}/${BuildConfig.VERSION_NAME} (${BuildConfig.VERSION_CODE}; ${BuildConfig.FLAVOR}; " +
        "Android ${Build.VERSION.RELEASE}; ${Build.MANUFACTURER} ${Build.MODEL})"

/** What the app tells the API it is; see [userAgent]. */
fun getUserAgent(): String = userAgent
