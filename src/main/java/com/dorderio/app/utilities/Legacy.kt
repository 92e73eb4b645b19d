/*
 * Migrates stored preferences when the app starts after an upgrade. portLegacyPreferences compares
 * the version code saved in the default preferences with a fixed build code and runs a series of
 * steps, each gated on the flavor (flyr, pdf, pdfLegacy or the video app) and on the old version
 * code. Those steps move, rewrite or delete keys across the default preferences, the current
 * user's preferences and the guest preferences. Work that depends on one user's data either runs
 * at once for the logged-in user or leaves request flags in the default preferences;
 * portLegacyUserData acts on those flags and records per-user done flags. The new version code is
 * written only after all steps have run.
 */
package com.dorderio.app.utilities

import android.content.SharedPreferences
import android.util.Base64
import com.dorderio.app.Dorderio
import com.dorderio.app.utilities.isDorderioFlyr as flyr
import com.dorderio.app.utilities.isPdfFlavor as pdf
import com.dorderio.app.utilities.isPdfLegacyFlavor as pdfLegacy
import com.dorderio.app.utilities.isDebugBuild as isDebug
import com.dorderio.app.utilities.storeCompanies as processCompanies
import resources.isWhitelabel as hasCustomBuild
import com.dorderio.app.Screen
import com.dorderio.app.model.Cache
import com.dorderio.app.model.Project
import com.dorderio.core.base.runDelayed
import com.dorderio.core.util.normalizeLanguage
import com.dorderio.core.util.upperCaseLocaleIndependent
import com.dorderio.flyers.R
import com.google.gson.reflect.TypeToken
import com.onesignal.OneSignal
import logging.log
import com.dorderio.app.model.CachedAccount
import notifications.OneSignalCallbacks
import org.json.JSONArray
import storage.APP_IV
import common.PrefsProvider
import common.cacheDir as appDir
import common.editor
import common.getBoolean
import common.getInt
import common.getLong
import common.getString
import common.getStringSet
import common.defaultPrefs as prefs
import common.put as putBoolean
import common.put as putInt
import common.putObject as putJson
import common.put as putLong
import common.put as putString
import common.remove
import java.io.File
import java.util.Locale
import javax.crypto.Cipher
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec

// "dorderioFlyr" == "pdfPaid" is always false in this build
fun Dorderio.portLegacyPreferences() {
    // Runs the migration steps for every stored version code from 1 to buildCode - 1. A stored
    // code of 0 counts as a fresh install: no steps run, and only the new code is saved.
    val defaultPrefs = prefs()
    val userPrefs = userPrefs

    // The version code may have been stored as an Int rather than a Long. Reading it as a Long
    // then throws ClassCastException, and it is read again as an Int and widened.
    val versionCode = try {
        defaultPrefs.getLong(R.string.key_version_code)
    } catch (e: ClassCastException) {
        log(e)
        defaultPrefs.getInt(R.string.key_version_code).toLong()
    }

    val buildCode = 458L
    // Example: a stored 450 gives true and runs the steps. A stored 0 or 458 gives false.
    val hasChangedVersion = versionCode in 1 until buildCode

    if (hasChangedVersion) {
        // These three branches exclude each other. A flyr user on 40 gets only the first one, and
        // one on 60 gets only the second.
        if (flyr() && versionCode < 59) {
            if (userId.isNotEmpty()) {
                userPrefs.putBoolean("prefsKeyIsBrandKitSetup", defaultPrefs.getBoolean("prefsKeyIsBrandKitSetup"))
            }

            if (defaultPrefs.contains("password")) {
                password = defaultPrefs.getString("password")
            }
        } else if (flyr() && versionCode < 66) {
            val encrypted = defaultPrefs.getString("password")

            if (encrypted.isNotEmpty()) {
                // Attempt to recover the password
                try {
                    // The key comes from APP_IV: it is Base64 encoded, and the last three
                    // characters are dropped (Base64.DEFAULT ends the text with a line break). The
                    // result is then cut or padded to exactly 16 characters.
                    var key = Base64.encodeToString(APP_IV.toByteArray(), Base64.DEFAULT)
                    key = key.substring(0, key.length - 3)
                    // Example: 20 characters keep their last 16. With 13 characters, the fold
                    // prepends three 'X' to reach 16. The same 16 bytes serve as both the AES key
                    // and the IV.
                    key = if (key.length > 16)
                        key.substring(key.length - 16)
                    else
                        (0 until 16 - key.length).fold(key) { acc, _ -> "X$acc" }

                    val cipher = Cipher.getInstance("AES/CBC/PKCS5Padding")
                    cipher.init(
                        Cipher.DECRYPT_MODE,
                        SecretKeySpec(key.toByteArray(), "AES"),
                        IvParameterSpec(key.toByteArray())
                    )

                    // Only the stored number of ciphertext bytes is fed to the cipher, and the
                    // output buffer is sized for that length.
                    val encryptedPositionLength = defaultPrefs.getInt("key_plne")

                    val clear = ByteArray(cipher.getOutputSize(encryptedPositionLength))

                    // "==\n" is appended so the stored text decodes as Base64. doFinal writes the
                    // final block after the bytes already produced by update.
                    var outLen = cipher.update(Base64.decode("$encrypted==\n", Base64.DEFAULT), 0, encryptedPositionLength, clear, 0)
                    cipher.doFinal(clear, outLen)

                    val clearLength = defaultPrefs.getInt("key_pln")
                    // The decrypted buffer may hold trailing bytes, so it is cut to the stored
                    // plaintext length.
                    password = String(clear).substring(0, clearLength)
                } catch (t: Throwable) {
                    // On any failure the error is logged at level 6 and password keeps its
                    // previous value.
                    log(6, t)
                }
            }
        } else if (defaultPrefs.contains("password") && when {
                flyr() -> versionCode < 319
                "dorderioFlyr" == "pdfPaid" -> versionCode < 5
                pdf() -> versionCode < 5317
                else -> isFlyrVideoApp() && versionCode < 16
            }
        ) {
            password = hashedPassword
        }

        if (flyr() && versionCode < 62 && userId.isNotEmpty() && userPrefs.contains("userPrefsKeyCustomFormats")) {
            // error is null when the list was parsed and saved, and holds the Throwable otherwise.
            val error = try {
                val result = ArrayList<CachedAccount>().apply {
                    // Each element uses the short keys a to j. A missing key or a wrong type
                    // throws, and that aborts the whole list.
                    val json = JSONArray(userPrefs.getString("userPrefsKeyCustomFormats"))

                    for (i in 0 until json.length()) {
                        val joFormat = json.getJSONObject(i)
                        CachedAccount().apply {
                            id = joFormat.getLong("a").toString()
                            name = joFormat.getString("b")
                            category = joFormat.getString("c")
                            unit = joFormat.getString("e")
                            width = joFormat.getDouble("f").toFloat()
                            height = joFormat.getDouble("g").toFloat()
                            pageCount = joFormat.getInt("j")
                            isCustom = true

                            add(this)
                        }
                    }
                }

                saveCustomFormats(result)
                null
            } catch (t: Throwable) {
                log(6, t)
                t
            }

            // On failure the unreadable stored list is dropped so it is not parsed again.
            if (error != null)
                userPrefs.remove("userPrefsKeyCustomFormats")
        }

        if (flyr() && versionCode < 70 && userId.isNotEmpty()) {
            // Copies these flags from the default preferences into the current user's preferences.
            // The default values stay in place.
            userPrefs.putBoolean("prefsKeyDoNotShowImageLicenseDisclaimer", defaultPrefs.getBoolean("prefsKeyDoNotShowImageLicenseDisclaimer"))
            userPrefs.putBoolean("prefsKeyHasCreatedABook", defaultPrefs.getBoolean("prefsKeyHasCreatedABook"))
        }

        if (flyr() && versionCode < 94)
            defaultPrefs.remove("prefsKeyInvalidOrderIds")

        // These keys move the other way: the sharing flags go from user preferences to the default
        // preferences and are then removed from the user.
        if (flyr() && versionCode < 96) {
            userPrefs.putString("prefsKeyPendingLanguageCode", Locale.getDefault().normalizeLanguage())

            val countryId = defaultPrefs.getString("country_id")

            if (countryId.isNotEmpty())
                userPrefs.putString("prefsKeyPendingCountryCode", countryId)

            defaultPrefs.putBoolean("prefsKeyFacebookLiked", userPrefs.getBoolean("prefsKeyFacebookLiked"))
            defaultPrefs.putBoolean("prefsKeyFacebookShared", userPrefs.getBoolean("prefsKeyFacebookShared"))
            defaultPrefs.putBoolean("prefsKeyInstagramLiked", userPrefs.getBoolean("prefsKeyInstagramLiked"))
            defaultPrefs.putBoolean("prefsKeyInstagramShared", userPrefs.getBoolean("prefsKeyInstagramShared"))
            defaultPrefs.putBoolean("prefsKeyTwitterFollowing", userPrefs.getBoolean("prefsKeyTwitterFollowing"))
            defaultPrefs.putBoolean("prefsKeyTwitterShared", userPrefs.getBoolean("prefsKeyTwitterShared"))
            defaultPrefs.putBoolean("prefsKeyMiscInvited", userPrefs.getBoolean("prefsKeyMiscInvited"))

            userPrefs.remove("prefsKeyFacebookLiked")
            userPrefs.remove("prefsKeyFacebookShared")
            userPrefs.remove("prefsKeyInstagramLiked")
            userPrefs.remove("prefsKeyInstagramShared")
            userPrefs.remove("prefsKeyTwitterFollowing")
            userPrefs.remove("prefsKeyTwitterShared")
            userPrefs.remove("prefsKeyMiscInvited")
        }

        // Copies email to user_email and keeps the old key. A failure is only logged.
        if (defaultPrefs.contains("email") && (
                    if (flyr()) versionCode < 99
                    else "dorderioFlyr" != "pdfPaid" && pdf() && versionCode < 12
                    )
        ) {
            try {
                defaultPrefs.putString("user_email", defaultPrefs.getString("email"))
            } catch (t: Throwable) {
                log(6, t)
            }
        }

        // The range is inclusive, 96 to 99. It strips surrounding quotes from stored language and
        // country codes and upper-cases the countries. Example: "\"de\"" becomes de.
        if (flyr() && versionCode in 96..99) {
            val currentLanguage = userPrefs.getString("prefsKeyPendingLanguageCode").removeSurrounding("\"")
            userPrefs.putString("prefsKeyPendingLanguageCode", currentLanguage)

            val currentCountry = userPrefs.getString("prefsKeyPendingCountryCode").removeSurrounding("\"").upperCaseLocaleIndependent()
            userPrefs.putString("prefsKeyPendingCountryCode", currentCountry)

            val otherCurrentLanguage = defaultPrefs.getString("language_code").removeSurrounding("\"")
            defaultPrefs.putString("language_code", otherCurrentLanguage)

            val otherCurrentCountry = defaultPrefs.getString("country_id").removeSurrounding("\"").upperCaseLocaleIndependent()
            defaultPrefs.putString("country_id", otherCurrentCountry)
        }

        // Rebuilds user details from the stored JSON array through Cache.
        if (flyr() && userPrefs.contains("prefsKeyDetails") && versionCode < 201)
            Cache.setUserDetails(JSONArray(userPrefs.getString("prefsKeyDetails")), userPrefs)

        // This deletion runs on every upgrade, whatever the flavor or version.
        if (defaultPrefs.contains("s3_secret"))
            defaultPrefs.remove("s3_secret")

        if (when {
                flyr() -> versionCode < 314
                "dorderioFlyr" != "pdfPaid" && pdf() -> versionCode < 5314
                else -> isFlyrVideoApp() && versionCode < 12
            }
        )
            // Resets the push registration flag to false for the listed old versions.
            defaultPrefs.putBoolean("prefsKeyPushRegistered", false)

        if (if (flyr()) versionCode < 212
            else "dorderioFlyr" != "pdfPaid" && pdf() && versionCode < 209
        )
            userPrefs.remove("prefsKeyCancelledInApp")

        // For pdf the check uses the last three digits. Example: 4220 gives 220, which is below
        // 221, so the trial keys are removed. 5220 fails the versionCode < 5000 test.
        if (if (flyr()) versionCode < 242
            else "dorderioFlyr" != "pdfPaid" && pdf() && versionCode < 5000 && versionCode % 1000 < 221
        ) {
            defaultPrefs.editor()
                .remove("monthlyFreeTrial")
                .remove("annualFreeTrial")
                .commit()
        }

        if ("dorderioFlyr" != "pdfPaid" && pdf() && versionCode < 5000 && versionCode % 1000 < 222) {
            val editor = userPrefs.editor()
            var removed = false

            // Collects every per-URL import key into one editor and commits only when at least one
            // was found.
            userPrefs.all.keys
                .asSequence()
                .filter { it.startsWith("prefsKeyPdfPreventImportForUrl_") }
                .forEach {
                    editor.remove(it)
                    removed = true
                }

            if (removed)
                editor.commit()
        }

        if (userPrefs.getBoolean("prefsKeyHasBrandKitImages") && (
                    if (flyr()) versionCode < 249
                    else "dorderioFlyr" != "pdfPaid" && pdf() && versionCode < 5000 && versionCode % 1000 < 229
                    )
        ) {
            // Stores 2 as the last tab for the photo picker screen, only for users with brand kit
            // images.
            userPrefs.putInt("prefsKeyLastTabFor_" + Screen.PULL_OUT_PHOTO_PICKER, 2)
        }

        // Matches one exact version only: 300 for flyr, or 5300 for pdf.
        if (isLoggedIn && (
                    if (flyr()) versionCode == 300L
                    else "dorderioFlyr" != "pdfPaid" && pdf() && versionCode == 5300L
                    )
        ) {
            userPrefs.remove("prefsKeyOfferingDiscount")
        }

        if (isLoggedIn && isFlyrVideoApp() && versionCode < 2) {
            // The stored string set is rewritten as a JSON list under the same key. Its order is
            // whatever order the set returns.
            val set = userPrefs.getStringSet("prefsKeyVideoProjects").toMutableList()
            userPrefs.putJson("prefsKeyVideoProjects", set, object : TypeToken<List<String>>() {})
        }

        if (isLoggedIn && (
                    if (flyr()) versionCode < 305
                    else "dorderioFlyr" != "pdfPaid" && pdf() && versionCode < 5306
                    )
        ) {
            try {
                // Reparses the stored companies JSON and passes it to storeCompanies. Empty text
                // is skipped, and parse errors are logged.
                val companiesJson = prefs().getString("prefsKeyCompaniesJsonString")

                if (companiesJson.isNotEmpty())
                    processCompanies(JSONArray(companiesJson))
            } catch (t: Throwable) {
                log(6, t)
            }
        }

        // Only for logged-out users who still have a stored email: the code grants OneSignal
        // consent and turns push back on.
        if (!isLoggedIn && when {
                flyr() -> versionCode < 316
                "dorderioFlyr" == "pdfPaid" -> versionCode < 3
                pdf() -> versionCode < 5315
                else -> isFlyrVideoApp() && versionCode < 14
            } &&
            prefs().getString("user_email").isNotEmpty()
        ) {
            OneSignal.provideUserConsent(true)
            OneSignal.disablePush(false)
        }

        val isPreCurrentCompany = when {
            flyr() -> versionCode < 321
            "dorderioFlyr" == "pdfPaid" -> versionCode < 5
            pdf() -> versionCode < 5317
            else -> isFlyrVideoApp() && versionCode < 18
        }

        if (isPreCurrentCompany) {
            val isCustomCompany = isCustomCompany

            // Requests the format-section port for non-video flavors when no app flavor is set,
            // the build is whitelabel, or the company is custom.
            if (!isFlyrVideoApp() && (!isAppFlavorSet() || hasCustomBuild || isCustomCompany)) {
                defaultPrefs.putBoolean("prefsKeyLegacyPortDisabledFormats", true)
            }

            val guestPrefs = PrefsProvider.getPrefs(this, "")
            val editor = guestPrefs.editor()

            // In the guest preferences, format order keys are deleted and the other keys go
            // through portFormatSectionPref. The done flag is written in the same apply, so
            // portLegacyUserData skips these preferences later.
            for ((key, value) in guestPrefs.all) {
                when {
                    key.startsWith("userPrefsKeyFormatOrder") -> editor.remove(key)
                    else -> editor.portFormatSectionPref(key, value, isCustomCompany)
                }
            }

            editor.putBoolean("prefsKeyLegacyPortedDisabledFormats", true)
            editor.apply()

            // Copies the email token from the package-level userPrefs into the default preferences
            // as email_token.
            if (isLoggedIn) {
                defaultPrefs.putString("email_token", com.dorderio.app.utilities.userPrefs.getString("prefsKeyEmailToken"))
            }
        }

        if (pdfLegacy() && versionCode < 5310)
            defaultPrefs.putBoolean("prefsKeyUnrestrictedPdf", true)

        if (isLoggedIn && when {
                flyr() -> versionCode < 329
                "dorderioFlyr" == "pdfPaid" -> versionCode < 7
                else -> pdf() && versionCode < 5319
            } &&
            userPrefs.getString("prefsKeyLastEditedProject").isNotEmpty()
        ) {
            // Passes the stored last edited project id and name to Project.edit.
            Project.edit(
                this,
                null,
                userPrefs.getString("prefsKeyLastEditedProject"),
                userPrefs.getString("prefsKeyLastEditedProjectName")
            )
        }

        if (when {
                flyr() -> versionCode < 339
                "dorderioFlyr" == "pdfPaid" -> versionCode < 8
                else -> pdf() && versionCode < 5320
            }
        ) {
            // Drops all cached format lists, one key at a time.
            for (key in defaultPrefs.all.keys)
                if (key.startsWith("prefsKeyFormatsCacheFor_"))
                    defaultPrefs.remove(key)
        }

        if (isLoggedIn && when {
                flyr() -> versionCode < 407
                "dorderioFlyr" == "pdfPaid" -> versionCode < 16
                pdf() -> versionCode < 5403
                else -> isFlyrVideoApp() && versionCode < 29
            }
        ) {
            // Waits one second and checks the login state again before fetching OneSignal tags, so
            // a logout during the delay skips the call.
            runDelayed(1000L) {
                if (isLoggedIn)
                    OneSignal.getTags(OneSignalCallbacks)
            }
        }

        if (isLoggedIn && when {
                flyr() -> versionCode < 417
                "dorderioFlyr" == "pdfPaid" -> versionCode < 24
                pdf() -> versionCode < 5414
                else -> isFlyrVideoApp() && versionCode < 36
            } &&
            defaultPrefs.contains("member_id")
        ) {
            // Moves member_id into the per-user preferences. The default copy remains.
            val memberId = defaultPrefs.getInt("member_id")
            userPrefs.putInt("member_id", memberId)
        }

        if (when {
                flyr() -> versionCode < 429
                "dorderioFlyr" == "pdfPaid" -> versionCode < 34
                pdf() -> versionCode < 5424
                else -> isFlyrVideoApp() && versionCode < 46
            } &&
            defaultPrefs.getString("prefsKeyCompaniesJsonString") == "[]"
        ) {
            defaultPrefs.remove("prefsKeyCompaniesJsonString")
        }

        if (pdf() && versionCode < if ("dorderioFlyr" == "pdfPaid") 5 else 5317) {
            userPrefs.putBoolean("prefsKeyAcceptedPdfTerms", true)
        }

        if (when {
                flyr() -> versionCode < 435
                "dorderioFlyr" == "pdfPaid" -> versionCode < 39
                pdf() -> versionCode < 5429
                else -> isFlyrVideoApp() && versionCode < 52
            }
        ) {
            // Clears the cached config and trial keys with a synchronous commit before
            // reloadConfig(true) runs.
            defaultPrefs.editor()
                .remove("prefsKeyConfig")
                .remove("prefsKeyLastConfigUpdate")
                .remove("monthlyFreeTrial")
                .remove("annualFreeTrial")
                .commit()

            reloadConfig(true)
        }

        if (when {
                flyr() -> versionCode < 447
                "dorderioFlyr" == "pdfPaid" -> versionCode < 59
                pdf() -> versionCode < 5436
                else -> isFlyrVideoApp() && versionCode < 50
            }
        ) {
            // Leaves both request flags in the default preferences. Here only the logged-in user
            // is ported; portLegacyUserData acts on these flags for any user preferences later
            // passed to it.
            defaultPrefs.putBoolean("prefsKeyClearLastMarketplaceSearch", true)
            defaultPrefs.putBoolean("prefsKeyLegacyPortDisabledFormats", true)

            if (isLoggedIn)
                userPrefs.portLegacyUserData()
        }

        // Deletes the font cache directory on every upgrade.
        File(appDir, "fontCache").takeIf { it.exists() }?.deleteRecursively()
    }

    when {
        // Runs on each upgrade, and on every start of a debug build, to clear the auto-detected
        // library list.
        versionCode in 1 until buildCode || isDebug() -> {
            PrefsProvider.getPrefs(this, "aboutLibraries", false).remove("autoDetectedLibraries")
        }
    }

    // True for a fresh install (0) as well as an upgrade. The upgrade screen is flagged only for a
    // real upgrade, and a stored code at or above buildCode is left as it is.
    if (versionCode < buildCode) {
        if (hasChangedVersion)
            defaultPrefs.putBoolean("prefsKeyShowUpgradeScreenOnOpenApp", true)

        defaultPrefs.putLong(R.string.key_version_code, buildCode)
    }
}

/**
 * Renames userPrefsKeyFormatEnabled<section> to userPrefsKeyFormatSectionEnabled<section> on the
 * given editor. Any value other than Boolean false, null included, becomes true. Example:
 * userPrefsKeyFormatEnabledflyers=false becomes userPrefsKeyFormatSectionEnabledflyers=false. For
 * custom companies every section is renamed except those starting with wattpad_cover and the two
 * listed ids. Otherwise only the 16 listed sections are renamed. Keys that are not renamed stay
 * untouched.
 */
private fun SharedPreferences.Editor.portFormatSectionPref(key: String, value: Any?, isCustomCompany: Boolean) {
    if (key.startsWith("userPrefsKeyFormatEnabled")) {
        val section = key.substring("userPrefsKeyFormatEnabled".length)

        if (isCustomCompany) {
            if (
                !section.startsWith("wattpad_cover") &&
                section != "22722" &&
                section != "8517"
            ) {
                remove(key)
                putBoolean("userPrefsKeyFormatSectionEnabled" + section, value != false)
            }
        } else {
            when (section) {
                "business_cards",
                "album_covers",
                "invitations",
                "social_posts",
                "flyers",
                "adverts",
                "social_headers",
                "greeting_cards",
                "stationery",
                "docs",
                "presentations",
                "book_album_covers",
                "resumes",
                "planners",
                "price_lists",
                "magazines" -> {
                    remove(key)
                    putBoolean("userPrefsKeyFormatSectionEnabled" + section, value != false)
                }
            }
        }
    }
}

/**
 * Receiver is a user's preferences. Each port runs only when its request flag is set in the
 * default preferences and its done flag is still false here, so a second call changes nothing.
 * With markPortedOnly the done flags are set without doing the work: the first two follow their
 * request flags, and the orders flag is always set.
 */
fun SharedPreferences.portLegacyUserData(markPortedOnly: Boolean = false) {
    if (markPortedOnly) {
        if (prefs().getBoolean("prefsKeyClearLastMarketplaceSearch"))
            putBoolean("prefsKeyClearedLastMarketplaceSearch", true)

        if (prefs().getBoolean("prefsKeyLegacyPortDisabledFormats"))
            putBoolean("prefsKeyLegacyPortedDisabledFormats", true)

        putBoolean("prefsKeyLegacyPortedOrders", true)
    } else {
        if (
            prefs().getBoolean("prefsKeyClearLastMarketplaceSearch") &&
            getBoolean("prefsKeyClearedLastMarketplaceSearch") == false
        ) {
            val editor = editor()
            var removed = false

            // Deletes the saved marketplace search filters for this user and commits only when
            // some key matched.
            all.keys
                .asSequence()
                .filter {
                    it.startsWith("userPrefsKeyKeepEmptyProvidersFor_") ||
                            it.startsWith("prefsKeyLastSearchProvidersFor_") ||
                            it.startsWith("prefsKeyLastSearchCollectionsFor_") ||
                            it.startsWith("prefsKeyLastSearchCostsFor_") ||
                            it.startsWith("prefsKeyLastSearchOrientationsFor_")
                }
                .forEach {
                    editor.remove(it)
                    removed = true
                }

            if (removed)
                editor.commit()
        }

        if (
            prefs().getBoolean("prefsKeyLegacyPortDisabledFormats") &&
            getBoolean("prefsKeyLegacyPortedDisabledFormats") == false
        ) {
            val editor = editor()
            val isCustomCompany = isCustomCompany

            // Iterates the current entries while edits collect in a separate editor. The done flag
            // is committed with them.
            for ((key, value) in all) {
                editor.portFormatSectionPref(key, value, isCustomCompany)
            }

            editor.putBoolean("prefsKeyLegacyPortedDisabledFormats", true)
            editor.commit()
        }

        if (getBoolean("prefsKeyLegacyPortedOrders") == false) {
            val editor = editor()
            val oneOffOrderIds = getStringSet("prefsKeyOneOffOrderIds").toMutableSet()
            val subscriptionOrderIds = getStringSet("prefsKeyOrderIds").toMutableSet()
            val cancelledOrderIds = getStringSet("prefsKeyCancelledOrderIds").toMutableSet()
            val accountHoldOrderIds = getStringSet("prefsKeyAccountHoldOrderIds").toMutableSet()
            val accountHoldProduct = getString("prefsKeyPendingAccountHoldProduct", null)

            // Iterates over a copy because ids are removed from subscriptionOrderIds inside the
            // loop. An id whose product, read from the default preferences, starts with credits or
            // contains lifetime moves to the one-off set and is dropped from the cancelled and
            // account-hold sets. Example: {A, B} where A maps to credits_10 gives subscriptions
            // {B} and one-off {A}.
            for (id in subscriptionOrderIds.toMutableList()) {
                val product = prefs().getString("prefsKeyProductFor_" + id)

                if (product.startsWith("credits") || "lifetime" in product) {
                    subscriptionOrderIds.remove(id)
                    oneOffOrderIds += id
                    cancelledOrderIds.remove(id)
                    accountHoldOrderIds.remove(id)

                    // Clears the pending account-hold product when it is the product of the id
                    // that was moved.
                    if (accountHoldProduct == product)
                        editor.remove("prefsKeyPendingAccountHoldProduct")
                }
            }

            // Skips the writes when there are no one-off ids at all, since no set can have
            // changed.
            if (oneOffOrderIds.isNotEmpty()) {
                editor.putStringSet("prefsKeyOneOffOrderIds", oneOffOrderIds)
                editor.putStringSet("prefsKeyOrderIds", subscriptionOrderIds)
                editor.putStringSet("prefsKeyCancelledOrderIds", cancelledOrderIds)
                editor.putStringSet("prefsKeyAccountHoldOrderIds", accountHoldOrderIds)
                editor.remove("prefsKeyCancelledInApp")
            }

            // Marked as done even when nothing moved, so the order port runs once per user.
            editor.putBoolean("prefsKeyLegacyPortedOrders", true)
            editor.commit()
        }
    }
}
