/*
 * Takes a PDF that the base upload service has already uploaded and carries it through font
 * checking, font mapping, design creation and submission to the PDF import API. handleUploadedPdf
 * settles a format. checkFontsAndAttemptImport asks the server which fonts are not embedded,
 * missing or present. syncFontsAndAttemptImport maps those fonts onto Brand Kit fonts, may ask the
 * server to add fonts, and then marks the URL ready. submitPdfForImport finds or creates a design,
 * and importIntoProject sends the import after a credit check for non-premium users. Each
 * asynchronous step stores its results in SharedPreferences under keys suffixed with the PDF URL,
 * so a later attempt for the same URL reuses the cached font lists, the ready flag and the saved
 * project id instead of repeating those steps.
 */
package com.dorderio.app.network

import analytics.Analytics
import android.app.PendingIntent
import android.content.Intent
import android.content.SharedPreferences
import android.graphics.RectF
import common.defaultPrefs
import common.editor
import common.getBoolean as getBool
import common.getObject as getSerialized
import common.getStringSet as getStringSetValue
import common.getString as getStringValue
import common.putObject as putSerialized
import common.remove as removeKey
import resources.getString as resFormat
import resources.quantityString as resPlural
import resources.getString as resString
import common.put as setBoolean
import common.put as setLong
import common.putObject as setSerialized
import common.put as setString
import common.put as setStringSet
import com.dorderio.app.activity.CreditPacksActivity
import com.dorderio.app.activity.PdfImportActivity
import com.dorderio.app.activity.UpgradeActivity
import com.dorderio.app.fragments.library.BrandKitAssetType
import com.dorderio.app.fragments.library.BrandKitContext
import com.dorderio.app.model.FileAction
import com.dorderio.app.model.Project
import com.dorderio.app.model.fonts
import com.dorderio.app.utilities.busyServersMessage
import com.dorderio.app.utilities.fetchCredit
import com.dorderio.app.utilities.getActiveCompanyIdString
import com.dorderio.app.utilities.getOneSignalId as getPlayerId
import com.dorderio.app.utilities.getPrefs
import com.dorderio.app.utilities.getUserHash
import com.dorderio.app.utilities.getUserId
import com.dorderio.app.utilities.getUserToken
import com.dorderio.app.utilities.hasPdfOrPremiumAccess
import com.dorderio.app.utilities.hideUrl
import com.dorderio.app.utilities.jo
import com.dorderio.app.utilities.onPdfImportQueued
import com.dorderio.app.utilities.parseFontFamilyAndVariant
import com.dorderio.app.utilities.toRequestBody
import com.dorderio.core.util.addAction
import com.dorderio.core.util.deserialize
import com.dorderio.core.util.getPendingIntentFlags
import com.dorderio.core.util.jsonString
import com.dorderio.core.util.lowerCaseLocaleIndependent
import com.dorderio.core.util.optStringNullAt
import com.dorderio.core.util.optStringNull as stringWithDefaults
import com.dorderio.core.util.serialized as toJson
import com.dorderio.flyers.R
import com.google.gson.reflect.TypeToken
import logging.Logger2
import config.ConfigLoader
import com.dorderio.app.utilities.isOnline as isNetworkAvailable
import intents.ActivityStarter
import com.dorderio.app.model.CachedAccount as Format
import okhttp3.FormBody
import org.json.JSONArray
import org.json.JSONObject
import java.util.HashSet
import java.util.concurrent.TimeUnit
import kotlin.math.ceil
import kotlin.math.roundToInt

/**
 * Gives PdfUploadService four string keys and the overrides below; splitting is allowed, and the
 * upgrade reason string names bigger PDFs.
 */
class PdfImportService : PdfUploadService("prefsKeyPdfImportStatus", "cmdPdfImportProgress", "cmdPdfImportSuccess", "cmdPdfImportFail") {
  override val failedToProcessStringRes: Int
    get() = R.string.failed_to_import_s

  override val allowsSplitting: Boolean
    get() = true

  override val upgradeReason: String
    get() = "Import bigger PDF"

  override val processingText: String
    get() = resString(R.string.import_and_edit)

  /**
   * Clears any cached conversion entry for this path so an earlier conversion result is not reused
   * for an import. It always returns true, so preparation never stops the upload; an empty path
   * skips the cleanup and the log.
   */
  override fun prepareFile(path: String, data: Intent): Boolean {
    if (!path.isNullOrEmpty()) {
      getPrefs().removeKey("prefsKeyPdfConversionForPath_$path")

      Logger2.debug("About to upload $path for: IMPORT")
    }

    return true
  }

  /**
   * Reads the user credentials once and passes them down the whole callback chain. A format is
   * needed before anything else, because submitPdfForImport later creates the design from it.
   */
  override fun handleUploadedPdf(url: String, path: String, name: String, pageCount: Int, intent: Intent, retryIntent: Intent?) {
    val userPrefs = getPrefs()
    val currentUserId = com.dorderio.app.utilities.getUserId()
    val currentUserToken = getUserToken()
    val currentUserHash = getUserHash()
    val project = Project.create(url, name, path)

    // The images-only notification built in syncFontsAndAttemptImport re-sends the retry intent
    // with IGNORE_FONTS. Setting the ready flag here makes checkFontsAndAttemptImport go straight
    // to submission without checking fonts again.
    if (intent.getBooleanExtra("IGNORE_FONTS", false))
      userPrefs.setBoolean("prefsKeyPdfReadyForSubmissionForUrl_$url", true)

    // A format known locally is used at once; otherwise the project is looked up through
    // Logger2.findProject. When the caller gave no retry intent, a fresh intent for this service
    // is built that carries the URL as "item".
    if (project.hasFormat)
      checkFontsAndAttemptImport(userPrefs, currentUserId, currentUserToken, currentUserHash, name, url, pageCount, project.findFormat()!!, retryIntent ?: ActivityStarter.createIntent(this, PdfImportService::class.java, "item" to url))
    else {
      Logger2.findProject(this, Project.create(url, name, path)) { fetchedProject ->
        if (fetchedProject != null && fetchedProject.hasFormat)
          checkFontsAndAttemptImport(userPrefs, currentUserId, currentUserToken, currentUserHash, name, url, pageCount, fetchedProject.findFormat()!!, retryIntent ?: ActivityStarter.createIntent(this, PdfImportService::class.java, "item" to url))
        else {
          // No format could be found. The hint text depends on connectivity: "try again soon" when
          // online, "check your connection" when offline.
          notifyWithText(retryIntent ?: ActivityStarter.createIntent(this, PdfImportService::class.java, "item" to url), url, resString(if (isNetworkAvailable(this)) R.string.please_try_again_soon else R.string.please_check_your_internet_connection_and_try_again), R.string.terrible_failure)
        }
      }
    }
  }

  /**
   * Entry point for both the first font check and the fallback retry. fallback selects the
   * "fallback" parser instead of "main", and fallbackAfterAddFonts only shifts the progress
   * percentages shown. The same params builder is handed on to syncFontsAndAttemptImport, which
   * adds more fields to it for the addserverfonts call.
   */
  fun checkFontsAndAttemptImport(
    prefs: SharedPreferences, userId: String, userToken: String, userHash: String,
    name: String, url: String, pageCount: Int, format: Format,
    retryIntent: Intent,
    fallback: Boolean = false,
    fallbackAfterAddFonts: Boolean = false
  ) {
    // A canceled import stops here and sends no notification.
    if (isCanceled(url))
      return

    // Once the ready flag is set, the font checks are skipped entirely and the PDF is submitted.
    if (prefs.getBool("prefsKeyPdfReadyForSubmissionForUrl_$url")) {
      submitPdfForImport(prefs, userId, userToken, userHash, name, url, pageCount, format, retryIntent)
      return
    }

    val parserType = if (fallback) "fallback" else "main"

    Logger2.debug("IMPORT check fonts with parser type: $parserType")

    val params = FormBody.Builder()
      .add("token", userToken)
      .add("hash", userHash)
      .add("pdf_file", url)
      .add("user_type", if (hasPdfOrPremiumAccess()) "premium" else "free")
      .add("client", "dorderio")
      .add("parser_type", parserType)

    // Reuse the results of an earlier font check for this URL
    if (prefs.contains("prefsKeyPdfNotEmbeddedFontsForUrl_$url") && prefs.contains("prefsKeyPdfMissingFontsForUrl_$url") && prefs.contains("prefsKeyPdfPresentFontsForUrl_$url") && prefs.contains("prefsKeyPdfEquivalentFontsForUrl_$url"))
      // The cache is used only when all four keys exist, so a partly written cache triggers a
      // fresh server check. The linked-fonts flag is not part of this test; importIntoProject
      // reads it on its own.
      syncFontsAndAttemptImport(
        prefs, userId, userToken, userHash, name, url, pageCount, format, retryIntent, fallback, fallbackAfterAddFonts, params,
        prefs.getSerialized("prefsKeyPdfNotEmbeddedFontsForUrl_$url", object : TypeToken<List<String>>() {}),
        prefs.getSerialized("prefsKeyPdfMissingFontsForUrl_$url", object : TypeToken<MutableList<String>>() {}),
        prefs.getSerialized("prefsKeyPdfPresentFontsForUrl_$url", object : TypeToken<List<String>>() {}),
        JSONObject(prefs.getStringValue("prefsKeyPdfEquivalentFontsForUrl_$url"))
      )
    else {
      // Progress shows 20 on the first check, 30 on a fallback check and 70 on a fallback that
      // follows a failed addserverfonts call.
      notifyWithResId(url, resFormat(R.string.checking_fonts_for_s, name), if (fallbackAfterAddFonts) 70 else if (fallback) 30 else 20, hideProgress = true)

      FirestarterK<JSONObject>(this, "checkfonts", params.build(), ConfigLoader.pdfApiUrl, true) {
        if (!isCanceled(url)) {
          val result = it.result

          if (result != null) {
            // Skips null entries and duplicates but keeps the first-seen order, so ["A", null,
            // "A", "B"] becomes ["A", "B"].
            fun JSONArray.parseFonts(): MutableList<String> {
              val fonts = ArrayList<String>()

              for (i in 0 until length()) {
                optStringNullAt(i)?.takeIf { font -> font !in fonts }?.let { font ->
                  fonts.add(font)
                }
              }

              return fonts
            }

            val notEmbeddedInPdf = result.optJSONArray("not_embedded_in_pdf") ?: JSONArray()
            val missingFontsArray = result.optJSONArray("missing_fonts") ?: JSONArray()
            val presentFontsArray = result.optJSONArray("present_fonts") ?: JSONArray()
            val notEmbeddedFonts = notEmbeddedInPdf.parseFonts()
            val missingFonts = missingFontsArray.parseFonts()
            val presentFonts = presentFontsArray.parseFonts()
            val openSourceEquivalents = result.optJSONObject("open_source_equivalents") ?: jo()
            // Unlike the optional arrays, linked_fonts is read with getBoolean, so the response
            // has to contain it.
            val linkedFonts = result.getBoolean("linked_fonts")

            Logger2.debug("IMPORT not_embedded_in_pdf: $notEmbeddedInPdf")
            Logger2.debug("IMPORT missing_fonts: $missingFontsArray")
            Logger2.debug("IMPORT present_fonts: $presentFontsArray")
            Logger2.debug("IMPORT open_source_equivalents: $openSourceEquivalents")
            Logger2.debug("IMPORT linked_fonts: $linkedFonts")

            // Example: 1 not embedded, 1 missing and 2 present fonts give 4 fonts in total and
            // round(2 / 4 × 100) = 50 percent. With no fonts at all the rate is reported as -1.
            val fontCount = notEmbeddedFonts.size + (missingFonts.size + presentFonts.size)
            val successRate = if (fontCount > 0) (presentFonts.size.toDouble() / fontCount * 100).roundToInt() else -1

            Analytics.track("Check PDF fonts", mapOf("success_rate_percent" to successRate.toString()))

            // Save the values
            prefs.editor()
              .putSerialized("prefsKeyPdfNotEmbeddedFontsForUrl_$url", notEmbeddedFonts, object : TypeToken<List<String>>() {})
              .putSerialized("prefsKeyPdfMissingFontsForUrl_$url", missingFonts, object : TypeToken<List<String>>() {})
              .putSerialized("prefsKeyPdfPresentFontsForUrl_$url", presentFonts, object : TypeToken<List<String>>() {})
              .putString("prefsKeyPdfEquivalentFontsForUrl_$url", openSourceEquivalents.toString())
              .putBoolean("prefsKeyPdfLinkedFontsForUrl_$url", linkedFonts)
              .commit()

            // The editor above uses commit, so the cache is written synchronously before the next
            // step reads these keys.
            syncFontsAndAttemptImport(prefs, userId, userToken, userHash, name, url, pageCount, format, retryIntent, fallback, fallbackAfterAddFonts, params, notEmbeddedFonts, missingFonts, presentFonts, openSourceEquivalents)
          } else if (it.responseCode == 415) { // unsupported media type
            // An unsupported file gets no retry intent, because retrying the same file cannot
            // succeed; the action offers uploading another file instead.
            notifyWithText(null, url, resFormat(R.string.failed_to_import_s, name), R.string.unsupported_file_format, FileAction.UPLOAD_OTHER)
          } else if (!fallback && isNetworkAvailable(this) && it.responseCode >= 500)
            checkFontsAndAttemptImport(prefs, userId, userToken, userHash, name, url, pageCount, format, retryIntent, fallback = true)
          else if (it.responseCode == 503)
            handle503(retryIntent, url, name)
          else
            notifyWithText(retryIntent, url, resFormat(R.string.failed_to_import_s, name))
        }
      }
    }
  }

  /**
   * Posts the finished parameters to the "receive" endpoint. It is shared by the premium path and
   * by the credit-checked path of the overload below.
   */
  fun importIntoProject(
    prefs: SharedPreferences,
    params: FormBody.Builder,
    name: String,
    url: String,
    retryIntent: Intent
  ) {
    FirestarterK<JSONObject>(this, "receive", params.build(), ConfigLoader.pdfApiUrl, true) {
      when (it.responseCode) {
        200 -> {
          // Success clears the first-503 timestamp, which restarts the 30-minute busy window in
          // handle503.
          defaultPrefs().removeKey("prefsKeyFirstParser503SinceLastSuccess")

          onPdfImportQueued(url)

          // A missing result or a missing queue_size counts as an empty queue of 0.
          val queueSize = it.result?.optInt("queue_size") ?: 0

          Logger2.debug("IMPORT QUEUE: $queueSize")

          val upgradeIntent = if (hasPdfOrPremiumAccess()) {
            null
          } else {
            // Premium users get no upgrade intent. For everyone else the notification id doubles
            // as the PendingIntent request code and as the "item" extra, which keeps one upgrade
            // intent per URL.
            val id = NotificationService.notificationIdFor(url)
            PendingIntent.getActivity(this, id, ActivityStarter.createIntent(this, UpgradeActivity::class.java, "argReason" to "Import faster", "item" to NotificationService.notificationIdFor(url)), getPendingIntentFlags())
          }

          notifyWithStatus(
            url,
            busyServersMessage(queueSize),
            resFormat(R.string.processing_s, name),
            if (upgradeIntent != null) FileAction.UPGRADE_PROCESSING else null,
            upgradeIntent,
            hideProgress = true
          ) { builder ->
            if (upgradeIntent != null)
              builder.addAction(R.drawable.ic_trending_up_24dp, R.string.upgrade_for_faster_processing, upgradeIntent)
          }
        }
        503 -> handle503(retryIntent, url, name)
        429 -> {
          // Dropping the saved project id makes the next attempt create a fresh design in
          // submitPdfForImport rather than reuse this one.
          prefs.removeKey("prefsKeyPdfProject_$url")
          notifyWithText(retryIntent, url, resFormat(R.string.failed_to_import_s, name))
        }
        else -> {
          notifyWithText(retryIntent, url, resFormat(R.string.failed_to_import_s, name))
        }
      }
    }
  }

  /**
   * Assembles the import request from the values that the font steps cached for this URL, together
   * with the bleed and slug saved for the file path that belongs to the URL.
   */
  fun importIntoProject(
    projectId: String,
    prefs: SharedPreferences,
    userId: String,
    userToken: String,
    userHash: String,
    name: String,
    url: String,
    pageCount: Int,
    unit: String,
    retryIntent: Intent
  ) {
    val linkedFonts = prefs.getBool("prefsKeyPdfLinkedFontsForUrl_$url")
    val realFonts = prefs.getBool("prefsKeyPdfRealFontsForUrl_$url")
    val swappedFonts = prefs.getBool("prefsKeyPdfSwappedFontsForUrl_$url")
    val path = prefs.getStringValue("prefsKeyPdfFilePathForUrl_$url")
    // A missing, "{}" or unparseable bleed value falls back to an all-zero RectF. That value fails
    // the positive-sides test below, so no bleed is sent.
    val bleed: RectF = try {
      val bleedJson = prefs.getString("prefsKeyPdfBleedForPath_$path", null)
      if (bleedJson != null && bleedJson != "{}") bleedJson.deserialize(object : TypeToken<RectF>() {}) else null
    } catch (e: Throwable) {
      Logger2.log(6, e)
      null
    } ?: RectF()
    val slug: RectF = try {
      val slugJson = prefs.getString("prefsKeyPdfSlugForPath_$path", null)
      if (slugJson != null && slugJson != "{}") slugJson.deserialize(object : TypeToken<RectF>() {}) else null
    } catch (e: Throwable) {
      Logger2.log(6, e)
      null
    } ?: RectF()

    val userType = if (hasPdfOrPremiumAccess()) "premium" else "free"

    val params = FormBody.Builder()
      .add("user_id", userId)
      .add("token", userToken)
      .add("hash", userHash)
      .add("pdf_file", url)
      .add("project_id", projectId)
      .add("linked_fonts", if (linkedFonts) "y" else "n")
      .add("real_fonts", if (realFonts) "y" else "n")
      .add("was_swapped", if (!swappedFonts) "n" else "y")
      .add("user_type", userType)
      .add("library_api", BrandKitContext.current().libraryApi + BrandKitAssetType.FONT.getEndpoint())
      .add("environment", ConfigLoader.environment)
      .add("client", "dorderio")
      .add("parser_type", "main")

    Logger2.debug("IMPORT pdf_file=" + url.hideUrl + ", project_id=" + projectId + ", linked_fonts=" + linkedFonts + ", real_fonts=" + realFonts + ", was_swapped=" + swappedFonts + ", user_type=" + userType)

    val playerId = getPlayerId()

    // player_id is added only when an id is available.
    if (playerId != null)
      params.add("player_id", playerId)

    // Without real fonts the present fonts are sent, otherwise the replacement map if there is one
    if (!realFonts) {
      // The present-font list is sent as the raw string stored under that key by the font check.
      val presentFonts = prefs.getStringValue("prefsKeyPdfPresentFontsForUrl_$url")

      params.add("present_fonts", presentFonts)

      Logger2.debug("IMPORT present_fonts=$presentFonts")
    } else if (prefs.contains("prefsKeyPdfFontReplaceMapForUrl_$url")) {
      val fontReplacementMap = prefs.getStringValue("prefsKeyPdfFontReplaceMapForUrl_$url")

      params.add("font_replacement_map", fontReplacementMap)

      Logger2.debug("IMPORT font_replacement_map=$fontReplacementMap")
    }

    // All four sides must be positive. A bleed of (3, 3, 3, 0) is therefore not sent at all rather
    // than sent with one zero side.
    if (bleed.left > 0f && bleed.top > 0f && bleed.right > 0f && bleed.bottom > 0f) {
      val bleedData = jo()
        .put("size", JSONObject(bleed.jsonString))
        .put("unit", unit)
        .put("type", "auto")
        .toString()

      params.add("bleed", bleedData)

      Logger2.debug("IMPORT bleed $bleedData")
    }

    if (slug.left > 0f && slug.top > 0f && slug.right > 0f && slug.bottom > 0f) {
      val slugData = jo()
        .put("size", JSONObject(slug.jsonString))
        .put("unit", unit)
        .put("type", "auto")
        .toString()

      params.add("slug", slugData)

      Logger2.debug("IMPORT slug $slugData")
    }

    // Premium access skips the credit check.
    if (hasPdfOrPremiumAccess()) {
      importIntoProject(prefs, params, name, url, retryIntent)
    } else {
      fetchCredit { creditsAvailable ->
        // One credit per started block of 10 pages
        val creditsNeeded = ceil(pageCount.toDouble() / 10).toInt()

        when {
          // A null credit count means the balance could not be fetched; this is kept apart from
          // having too few credits.
          creditsAvailable == null -> {
            notifyWithText(retryIntent, url, resString(R.string.could_not_verify_available_credits))
          }
          creditsAvailable < creditsNeeded -> {
            // The notification adds a Buy credits action that opens CreditPacksActivity with its
            // own PendingIntent, keyed by the notification id.
            notifyWithText(retryIntent, url, resFormat(R.string.oops_you_dont_have_enough_credits_to_import_this_pdf, 30), resString(R.string.sorry) + " " + resFormat(R.string.required_d, creditsNeeded), FileAction.BUY_CREDITS) { builder ->
              val pendingIntent = PendingIntent.getActivity(this, NotificationService.notificationIdFor(url), ActivityStarter.createIntent(this, CreditPacksActivity::class.java, "argReason" to "Submit PDF import"), getPendingIntentFlags())

              builder.addAction(R.drawable.ic_lock_24dp, R.string.buy_credits, pendingIntent)
            }
          }
          else -> {
            importIntoProject(prefs, params, name, url, retryIntent)
          }
        }
      }
    }
  }

  /**
   * Reuses the project id saved for this URL, or else creates an empty design from the format.
   * format.unit must be non-null on every path, because both routes into importIntoProject
   * force-unwrap it.
   */
  fun submitPdfForImport(
    prefs: SharedPreferences,
    userId: String,
    userToken: String,
    userHash: String,
    name: String,
    url: String,
    pageCount: Int,
    format: Format,
    retryIntent: Intent
  ) {
    notifyWithResId(url, resFormat(R.string.submitting_s, name), indeterminate = true)

    if (prefs.contains("prefsKeyPdfProject_$url")) {
      val projectId = prefs.getStringValue("prefsKeyPdfProject_$url")

      importIntoProject(projectId, prefs, userId, userToken, userHash, name, url, pageCount, format.unit!!, retryIntent)
    } else {
      val data = jo().put("name", name).apply {
        // A format id that is non-empty and not "0" is sent as a named format; any other id is
        // sent as a custom width, height and unit.
        if (format.id.isNotEmpty() && format.id != "0")
          put("format", format.id)
        else {
          put("custom_format", JSONObject()
            .put("width", format.width)
            .put("height", format.height)
            .put("unit", format.unit)
          )
        }

        Logger2.debug("Creating empty PDF from auto matched format $this")
      }

      // Creates the empty design under the active company. The creation counts as successful only
      // if the response carries encoded_id.
      FirestarterK<JSONObject>(this, "api/brand/companies/${getActiveCompanyIdString()}/designs?pdf&empty", data.toRequestBody()) {
        val result = it.result

        if (result != null && result.has("encoded_id")) {
          val projectId = result.getString("encoded_id")

          getPrefs().setBoolean("userPrefsKeyProjectCreatedWithoutOpening_$projectId", true)

          val nameAfterCreation = result.stringWithDefaults("name")

          // The project id is saved only once the design's name equals the PDF name. If the rename
          // fails, no id is stored, and the next attempt creates another design.
          if (nameAfterCreation == name) {
            saveProjectId(prefs, projectId, url)

            importIntoProject(projectId, prefs, userId, userToken, userHash, name, url, pageCount, format.unit!!, retryIntent)
          } else {
            // The created design got another name, so rename it to the PDF's name first
            val joProject = jo().put("name", name)

            FirestarterK<JSONObject>(
              this,
              "brand/companies/%1\$s/designs/%2\$s".format(getActiveCompanyIdString(), projectId),
              joProject.toRequestBody(),
              ConfigLoader.apiUrl,
              method = MethodType.PATCH,
              parseError = true
            ) { fixNameResult ->
              if (fixNameResult.responseCode == 200) {
                saveProjectId(prefs, projectId, url)

                importIntoProject(projectId, prefs, userId, userToken, userHash, name, url, pageCount, format.unit!!, retryIntent)
              } else {
                // The warning logs both names, while the reported exception leaves them out and
                // keeps only the status and result.
                val error = if (nameAfterCreation != null) {
                  Logger2.warn("Failed to import PDF because the returned 'name' ($nameAfterCreation) doesn't match the PDF file name ($name) and trying to fix the name failed with status ${fixNameResult.responseCode} - ${fixNameResult.result}")
                  "Failed to import PDF because the returned 'name' doesn't match the PDF file name and trying to fix the name failed with status ${fixNameResult.responseCode} - ${fixNameResult.result}"
                } else {
                  "Failed to import PDF because no 'name' was returned and trying to fix the name failed with status ${fixNameResult.responseCode} - ${fixNameResult.result}"
                }

                Logger2.report(Exception(error))

                notifyWithText(retryIntent, url, resFormat(R.string.failed_to_import_s, name))
              }
            }
          }
        } else {
          notifyWithText(retryIntent, url, resFormat(R.string.failed_to_import_s, name))
        }
      }
    }
  }

  /**
   * Keeps one "projectId:url" entry per project id. Saving p1 for u2 replaces "p1:u1" with
   * "p1:u2", while entries for other projects are left as they are. The set read from prefs is
   * copied first, so the changes touch only the new set.
   */
  private fun saveProjectId(prefs: SharedPreferences, projectId: String, url: String) {
    prefs.setString("prefsKeyPdfProject_$url", projectId)

    val projects = HashSet(prefs.getStringSetValue("prefsKeyPdfProjects"))
    val previousEntry = projects.firstOrNull { it.startsWith("$projectId:") }

    if (previousEntry != null)
      projects.remove(previousEntry)

    projects.add("$projectId:$url")
    prefs.setStringSet("prefsKeyPdfProjects", projects)
  }

  /**
   * Premium users, and anyone for whom the first 503 since the last success lies 30 or more
   * minutes back, get the contact notice. When the key is missing, the default of "now" gives 0
   * minutes, so the first free-user 503 always takes the upgrade path. Example: first 503 at t and
   * another at t + 31 min leads to the contact notice.
   */
  private fun handle503(retryIntent: Intent, url: String, name: String) {
    // Offer an upgrade unless the servers have been busy for 30 minutes or more since the last success
    if (hasPdfOrPremiumAccess() || TimeUnit.MILLISECONDS.toMinutes(System.currentTimeMillis() - defaultPrefs().getLong("prefsKeyFirstParser503SinceLastSuccess", System.currentTimeMillis())) >= 30) {
      notifyWithText(retryIntent, url, resFormat(R.string.failed_to_import_s, name), resFormat(R.string.our_servers_are_very_busy_try_again_later_or_contact_s, resString(R.string.pdf_at_dorderio_com)), FileAction.CONTACT)
    } else {
      // Only the first 503 is recorded. Later 503s keep the original time, so the window is
      // measured from the start of the busy period.
      if (!defaultPrefs().contains("prefsKeyFirstParser503SinceLastSuccess"))
        defaultPrefs().setLong("prefsKeyFirstParser503SinceLastSuccess", System.currentTimeMillis())

      val notificationIds = NotificationService.notificationIds

      // A URL without an id gets its hashCode as the id, and a hash of 0 is mapped to 1, so the
      // stored id is never 0.
      if (!notificationIds.containsKey(url)) {
        val hashCode = url.hashCode()
        notificationIds[url] = if (hashCode == 0) 1 else hashCode
      }

      val id = notificationIds[url]!!

      if (!notificationIds.containsKey(url)) {
        val hashCode = url.hashCode()
        notificationIds[url] = if (hashCode == 0) 1 else hashCode
      }

      val itemId = notificationIds[url]!!
      // The request code and the "item" extra both come from the URL's entry in notificationIds.
      val upgradeIntent = PendingIntent.getActivity(this, id, ActivityStarter.createIntent(this, UpgradeActivity::class.java, "argReason" to "Import 503", "item" to itemId), getPendingIntentFlags())

      notifyWithText(
        retryIntent,
        url,
        resString(R.string.our_servers_are_very_busy),
        resPlural(R.plurals.p_please_try_again_in_d_minutes, 30) + "\n" + resString(R.string.alternatively_upgrade_for_faster_processing),
        FileAction.UPGRADE_PROCESSING,
        upgradeIntent
      ) { builder ->
        builder.addAction(R.drawable.ic_trending_up_24dp, R.string.upgrade_for_faster_processing, upgradeIntent)
      }
    }
  }

  /**
   * Changes both arguments in place: each font that is already in the map, or that gets matched
   * here, is removed from the list and, if matched, added to the map. The fonts left in the list
   * are the ones still unresolved. Brand Kit fonts must already be loaded, which is why both
   * callers run only after a successful fetchAssets.
   */
  private fun autoMapFonts(fonts: MutableList<String>, fontReplaceMap: JSONObject) {
    val iterator = fonts.iterator()
    val brandKitFonts = BrandKitContext.current().fonts!!

    while (iterator.hasNext()) {
      val font = iterator.next()

      if (fontReplaceMap.has(font)) {
        iterator.remove()
        continue
      }

      val familyAndVariant = parseFontFamilyAndVariant(font)
      // Strips every character that is neither a letter nor a digit before comparing, so "Open
      // Sans-Bold" becomes "OpenSansBold".
      val fontCulled = font.replace(Regex("[^\\d\\p{L}]"), "")
      // Matching tries three levels in order: the exact name ignoring case, then a stripped family
      // equal to the stripped font name, then the contains-and-variant rule below.
      var match = brandKitFonts.firstOrNull { it.name?.equals(font, true) == true }

      if (match == null)
        match = brandKitFonts.firstOrNull { it.family.replace(Regex("[^\\d\\p{L}]"), "").equals(fontCulled, true) }

      var variant: String? = null

      if (match == null) {
        // Fall back to a Brand Kit family contained in the font name that has the wanted variant
        match = brandKitFonts.firstOrNull { brandKitFont ->
          if (fontCulled.contains(brandKitFont.family.replace(Regex("[^\\d\\p{L}]"), ""), true) && brandKitFont.sources.any { it.variant.equals(familyAndVariant.second, true) }) {
            // On this third level the variant is the parsed one, lower-cased. On the first two
            // levels it comes from findClosestVariant of the matched font.
            variant = familyAndVariant.second.lowerCaseLocaleIndependent
            true
          } else
            false
        }
      } else
        variant = match.findClosestVariant(familyAndVariant.second)

      if (match != null) {
        iterator.remove()
        // JSONObject.put with a null value removes the key, so an entry without a variant simply
        // has no "variant" field.
        fontReplaceMap.put(font, JSONObject().put("family", match.family).put("variant", variant))

        Logger2.debug("Auto mapped $font to ${match.displayName}")
      }
    }
  }

  /**
   * Decides between three outcomes: submit now, ask the server to add the fonts, or send a
   * notification that needs user action. It writes the real-fonts, swapped-fonts, unsafe-fonts and
   * replacement-map keys that importIntoProject reads later.
   */
  fun syncFontsAndAttemptImport(
    prefs: SharedPreferences,
    userId: String,
    userToken: String,
    userHash: String,
    name: String,
    url: String,
    pageCount: Int,
    format: Format,
    retryIntent: Intent,
    fallback: Boolean,
    fallbackAfterAddFonts: Boolean,
    params: FormBody.Builder,
    notEmbeddedFonts: List<String>,
    missingFonts: MutableList<String>,
    presentFonts: List<String>,
    openSourceEquivalents: JSONObject
  ) {
    // With no fonts of any kind the PDF holds only images. Continue re-sends the retry intent with
    // IGNORE_FONTS, and handleUploadedPdf turns that into the ready flag.
    if (presentFonts.isEmpty() && missingFonts.isEmpty() && notEmbeddedFonts.isEmpty()) {
      val contentIntent = createPendingIntent(url, retryIntent.putExtra("IGNORE_FONTS", true))

      notifyWithText(null, url, resString(R.string.pdf_contains_images_only), R.string.text_elements_wont_be_editable, FileAction.CONTINUE, contentIntent) { builder ->
        builder.addAction(R.drawable.ic_play_arrow_black_24px, R.string.action_continue, contentIntent)
      }
    } else {
      notifyWithResId(url, resFormat(R.string.checking_fonts_for_s, name), if (fallbackAfterAddFonts) 80 else 40, hideProgress = true)

      BrandKitContext.current().fetchAssets(BrandKitAssetType.FONT, this) { success ->
        if (!isCanceled(url)) {
          if (!success) {
            notifyWithText(retryIntent, url, resFormat(R.string.failed_to_import_s, name), R.string.could_not_access_your_brand_kit)
          } else {
            val hasAllFuturePdfFontsRights = getPrefs().getBool("prefsKeyHasAllFuturePdfFontsRights")
            // Starts from any replacement map stored earlier, so the automatic mappings added
            // below build on it.
            val fontReplaceMap = JSONObject(prefs.getString("prefsKeyPdfFontReplaceMapForUrl_$url", "{}")!!)
            // Unsafe fonts are the present fonts that the server paired with an open-source
            // equivalent.
            val unsafeFonts = presentFonts.filterTo(ArrayList()) { openSourceEquivalents.has(it) }

            autoMapFonts(missingFonts, fontReplaceMap)
            autoMapFonts(unsafeFonts, fontReplaceMap)

            if (fontReplaceMap.length() > 0)
              prefs.setString("prefsKeyPdfFontReplaceMapForUrl_$url", fontReplaceMap.toString())

            // && binds tighter than ||. Real fonts are set when nothing is missing after mapping,
            // or when the user holds all rights and no font is non-embedded. These lines only ever
            // write true or false as shown; they never delete a key, so a value written earlier
            // stays.
            if (missingFonts.isEmpty() || hasAllFuturePdfFontsRights && notEmbeddedFonts.isEmpty())
              prefs.setBoolean("prefsKeyPdfRealFontsForUrl_$url", true)
            // When unsafe fonts remain and the user lacks the rights, the swapped key is left
            // untouched. The key may then never have been written, which decides the branch taken
            // below.
            if (unsafeFonts.isEmpty() || hasAllFuturePdfFontsRights)
              prefs.setBoolean("prefsKeyPdfSwappedFontsForUrl_$url", false)

            prefs.setSerialized("prefsKeyPdfUnsafeFontsForUrl_$url", unsafeFonts.toSet(), object : TypeToken<Set<String>>() {})

            val swappedFonts = prefs.getBool("prefsKeyPdfSwappedFontsForUrl_$url")
            // Fonts that are present but have no replacement mapping are the ones the server would
            // have to add.
            val fontsToAdd = presentFonts.filterTo(ArrayList()) { !fontReplaceMap.has(it) }

            Logger2.debug("IMPORT fontReplaceMap: $fontReplaceMap")
            Logger2.debug("IMPORT missingFonts: ${missingFonts.joinToString()}")
            Logger2.debug("IMPORT unsafeFonts: ${unsafeFonts.joinToString()}")

            // Ready when nothing is missing and every font left either needs no swap or has its alternative in the Brand Kit
            val readyForSubmission = missingFonts.isEmpty() && (fontsToAdd.isEmpty() || swappedFonts && unsafeFonts.map { openSourceEquivalents.getJSONObject(it).getString("alt_name") }.all { altName ->
              BrandKitContext.current().fonts!!.any { it.name?.equals(altName, true) == true }
            })

            if (readyForSubmission) {
              prefs.setBoolean("prefsKeyPdfReadyForSubmissionForUrl_$url", true)

              submitPdfForImport(prefs, userId, userToken, userHash, name, url, pageCount, format, retryIntent)
            } else if (prefs.contains("prefsKeyPdfSwappedFontsForUrl_$url") && prefs.contains("prefsKeyPdfRealFontsForUrl_$url")) {
              notifyWithResId(url, resFormat(R.string.checking_fonts_for_s, name), if (fallbackAfterAddFonts) 85 else 60, hideProgress = true)

              val fontsJson = fontsToAdd.toJson(object : TypeToken<List<String>>() {})

              Logger2.debug("IMPORT addserverfonts, was_swapped=$swappedFonts: $fontsJson")

              // Extends the builder created in checkFontsAndAttemptImport, so the token, hash,
              // file and parser type go along with these fields.
              params
                .add("library_api", BrandKitContext.current().libraryApi + BrandKitAssetType.FONT.getEndpoint())
                .add("fonts", fontsJson)
                .add("was_swapped", if (swappedFonts) "y" else "n")

              FirestarterK<JSONObject>(this, "addserverfonts", params.build(), ConfigLoader.pdfApiUrl, true) {
                if (!isCanceled(url)) {
                  if (it.result != null) {
                    notifyWithResId(url, resFormat(R.string.checking_fonts_for_s, name), if (fallbackAfterAddFonts) 90 else 80, hideProgress = true)

                    // The Brand Kit is fetched again so the fonts just added become visible before
                    // the URL is marked ready and submitted.
                    BrandKitContext.current().fetchAssets(BrandKitAssetType.FONT, this) { fetched ->
                      if (!fetched) {
                        notifyWithText(retryIntent, url, resFormat(R.string.failed_to_import_s, name), R.string.could_not_access_your_brand_kit)
                      } else {
                        prefs.setBoolean("prefsKeyPdfReadyForSubmissionForUrl_$url", true)

                        submitPdfForImport(prefs, userId, userToken, userHash, name, url, pageCount, format, retryIntent)
                      }
                    }
                  } else if (!fallback && isNetworkAvailable(this) && it.responseCode >= 500) {
                    // Failed to add the fonts, so check the fonts again with the fallback parser
                    checkFontsAndAttemptImport(prefs, userId, userToken, userHash, name, url, pageCount, format, retryIntent, fallback = true, fallbackAfterAddFonts = true)
                  } else if (it.responseCode == 503) {
                    handle503(retryIntent, url, name)
                  } else {
                    // Any other failure, including a 5xx after fallback or while offline, is
                    // reported as Brand Kit access failing.
                    notifyWithText(retryIntent, url, resFormat(R.string.failed_to_import_s, name), R.string.could_not_access_your_brand_kit)
                  }
                }
              }
            } else {
              val id = NotificationService.notificationIdFor(url)
              // The content intent opens PdfImportActivity for this URL, and the same intent backs
              // the Replace missing fonts action.
              val contentIntent = PendingIntent.getActivity(this, id, ActivityStarter.createIntent(this, PdfImportActivity::class.java, "item" to url), getPendingIntentFlags())

              notifyWithStatus(
                url,
                resFormat(R.string.action_required_to_import_s, name),
                null,
                FileAction.REPLACE_MISSING_FONTS,
                contentIntent,
                indeterminate = true
              ) { builder ->
                builder.addAction(R.drawable.ic_picture_as_pdf_24dp, R.string.replace_missing_fonts, contentIntent)
              }
            }
          }
        }
      }
    }
  }
}
