@file:JvmName("FeaturesKt")

package com.dorderio.app.utilities

import com.dorderio.app.Dorderio
import com.dorderio.app.network.NotificationService

// Which tools this build offers, from its flavour (see Flavors.kt) and the remote configuration.

/** True in a build that converts files to PDF and merges PDFs: every build but the video editor's. */
fun supportsPdfConversion(): Boolean = !isFlyrVideoApp

/** True in a build that imports PDFs to edit them: the PDF app, Dorderio and the Flyr app. */
fun supportsPdfImport(): Boolean = isPdfFlavor || isDorderioApp || isMainApp

/** True in a build whose design editor removes the backgrounds of images: every build but the PDF app's. */
fun supportsBackgroundRemoval(): Boolean = !isPdfFlavor

/**
 * True when the remote configuration makes background removal free for everyone
 * (`pricing.background_remover_free`), so that the upgrade screens don't sell it.
 */
val isBackgroundRemovalFree: Boolean
    @JvmName("isBackgroundRemovalFreeValue") get() =
        Dorderio.config.optJSONObject("pricing")?.optBoolean("background_remover_free", false) ?: false

/** True when background removal is free for everyone; see [isBackgroundRemovalFree]. */
fun isBackgroundRemovalFree(): Boolean = isBackgroundRemovalFree

/**
 * True when the remote configuration gives this app's users the free image library
 * (`images.free_library`), which the upgrade screen then mentions.
 */
fun hasFreeLibrary(): Boolean =
    Dorderio.config.optJSONObject("images")?.optBoolean("free_library", false) ?: false

/**
 * True in a build that takes a new user through the account setup first (its design apps); the
 * PDF and video editors start without it.
 */
fun requiresOnboarding(): Boolean = !isPdfFlavor && !isFlyrVideoApp

/** The class names of the notification services running now: the work the app does in the background. */
fun backgroundTasks(): Set<String> = NotificationService.runningServices
