/*
 * Builds the settings screen from the preference XML and wires its items once onPreferencesReady
 * runs: account, language, email, payment plan, version, theme and offline-mode items.
 * Deactivating and deleting an account share one path. A confirmation dialog comes first, then
 * hasActiveIabSubscription stops the flow while a store subscription is still active, then
 * executeDelete cancels payment profiles on the server before it deletes or deactivates the user.
 * EventBus events delivered to the onEventMainThread methods keep the summaries in step with
 * profile, credit, language and unit changes. Results from the downgrade screen and the
 * email-preferences web page come back through onActivityResult, matched by request code.
 */
package com.dorderio.app.activity.main

import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.text.SpannableString
import android.text.method.LinkMovementMethod
import android.text.util.Linkify
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AppCompatDelegate
import androidx.core.app.ActivityCompat
import androidx.preference.ListPreference
import androidx.preference.PreferenceGroup
import com.dorderio.app.DialogScreen
import com.dorderio.app.activity.DowngradeActivity
import com.dorderio.app.activity.OpenSourceLicensesActivity
import com.dorderio.app.activity.WebContainerActivity
import com.dorderio.app.model.Cache
import com.dorderio.app.model.Event
import com.dorderio.app.model.Language
import com.dorderio.app.model.UnitFilter
import com.dorderio.app.network.FirestarterK
import com.dorderio.app.network.MethodType
import com.dorderio.app.utilities.*
import com.dorderio.app.utilities.isProPlusActive as isProPlus
import com.dorderio.app.utilities.hasPdfOrPremiumAccess as hasPdfFeatureAccess
import com.dorderio.app.utilities.googleOrderIds as orderIds
import com.dorderio.app.utilities.fetchLanguage as loadLanguage
import com.dorderio.app.utilities.removeLogPrefs as initOrderCancelledDates
import com.dorderio.app.utilities.activeCompanyOrDefault as companyOrDefault
import com.dorderio.app.utilities.test.settings
import com.dorderio.core.activity.ToolbarActivity
import com.dorderio.core.activity.ToolbarPreferenceActivity
import com.dorderio.core.base.runDelayed
import com.dorderio.core.util.SelectableLinkMovementMethod
import com.dorderio.core.util.alert as alertCompat
import com.dorderio.core.util.createAlertBuilder as alertCompatCustom
import com.dorderio.core.util.alert as alertCompatRes
import com.dorderio.core.util.inflateView
import com.dorderio.core.util.showWithContentDescriptions as showCompat
import com.dorderio.core.util.iToast as toast
import com.dorderio.flyers.R
import com.mikepenz.aboutlibraries.LibsBuilder
import config.ConfigLoader as Config
import de.greenrobot.event.EventBus
import common.defaultPrefs as appPrefs
import helpers.disableScroll
import common.getBoolean as flag
import helpers.formatNumber as formatCount
import resources.getString as formatString
import common.getInt as number
import common.put as setFlag
import common.put as setStringSet
import common.put as setStringValue
import resources.getString as string
import common.getStringSet as stringSet
import common.getString as stringValue
import f0.openUrl as openInBrowser
import helpers.fromHtml as toSpanned
import listeners.PreferenceChangeListener
import org.jetbrains.anko.message
import org.jetbrains.anko.startActivity
import org.jetbrains.anko.startActivityForResult
import org.json.JSONObject
import analytics.Analytics
import config.AppInfo
import helpers.copyToClipboard
import logging.log
import logging.logException as logThrowable

class SettingsActivity : ToolbarPreferenceActivity() {
  companion object {
    /**
     * Baseline for the success count in executeDelete. A missing success array also counts as this
     * value, so only one or more entries count as success.
     */
    const val NO_VALUE = 0

    /**
     * Decides whether account removal must wait for a subscription downgrade. The order ids are
     * the in-app list plus the cancelled, foreign and account-hold sets from preferences. It
     * returns true, and shows a keep/downgrade dialog, only when some order id exists and
     * getAvailableApps reports at least one authorised app. With order ids but no authorised app,
     * it toasts and opens the store subscription page but still returns false, so callers go on to
     * executeDelete. With no order ids it does nothing and returns false.
     */
    @JvmStatic
    fun hasActiveIabSubscription(activity: SettingsActivity): Boolean {
      val preferences = prefs
      val mySubscriptions =
        orderIds + preferences.stringSet("prefsKeyCancelledOrderIds") + preferences.stringSet("prefsKeyForeignOrderIds") +
            preferences.stringSet("prefsKeyAccountHoldOrderIds")

      val hasSubscription = mySubscriptions.isNotEmpty() && activity.getAvailableApps().second.isNotEmpty()

      if (hasSubscription) {
        activity.alertCompatRes(
          R.string.downgrade_to_the_free_forever_plan_before_deactivating_or_deleting_your_account,
          R.string.you_have_an_active_subscription
        ) {
          positiveButton(R.string.keep) {}
          negativeButton(R.string.downgrade) {
            // Request code 1123 is matched in onActivityResult, where RESULT_OK disables the
            // cancel-subscription item.
            activity.startActivityForResult<DowngradeActivity>(1123, "argFromInApp" to true)
          }
        }.showCompat(
          settings.button.keep.key,
          settings.button.downgrade.key
        )
      } else if (mySubscriptions.isNotEmpty()) {
        activity.toast(R.string.you_will_be_now_taken_to_the_play_store_where_you_can_cancel_your_subscription)
        activity.openSubscriptionsInStore()
      }

      return hasSubscription
    }
  }

  /**
   * The base activity inflates this XML, and onPreferencesReady later looks up its items by key.
   */
  override fun getPreferencesXml(): Int = R.xml.settings

  fun deleteAccount() {
    // The flag is set only after the server deletion succeeded in executeDelete. Once it is set,
    // this path skips every server call and only repeats the thank-you and log-out flow.
    if (prefs.flag("prefsKeyDeletedInApp")) {
      showDeleted()
    } else {
      alertCompat(
        "${string(R.string.this_account_will_be_completely_deleted_from_dorderio_etc)}\n" +
          string(R.string.all_your_projects_designs_imported_images_and_your_brand_kit_will_also_be_deleted_etc),
        string(R.string.are_you_sure_you_want_to_delete_your_account_q)
      ) {
        positiveButton(R.string.delete_account) {
          // executeDelete runs only when no active subscription blocks it. The false argument
          // means full deletion rather than deactivation.
          if (!hasActiveIabSubscription(this@SettingsActivity))
            executeDelete(false)
        }

        negativeButton(android.R.string.cancel) {}
      }.showCompat(settings.button.deleteAccount.key)
    }
  }

  /**
   * Runs two server steps in order. First it sends DELETE payment/profiles/me to cancel
   * subscriptions. Only if that clears does it send DELETE business/users/me, with ?hard=true
   * unless deactivateOnly is set. The progress dialog cannot be cancelled, so the user stays on
   * the screen until a branch below calls hideProgress.
   */
  fun executeDelete(deactivateOnly: Boolean) {
    showProgressDialogRes(R.string.loading)
    currentDialog?.setCanceledOnTouchOutside(false)
    currentDialog?.setCancelable(false)

    // The helper imported as initOrderCancelledDates runs only while the cancelled-in-app flag is
    // unset. That flag is set once the first request succeeds, so a later retry skips the helper.
    if (!prefs.flag("prefsKeyCancelledInApp"))
      initOrderCancelledDates()

    FirestarterK<JSONObject>(
      this,
      "payment/profiles/me",
      host = Config.apiUrl,
      method = MethodType.DELETE,
      onComplete = { result ->
        val errors = result.body?.optJSONObject("errors")

        val appleErrors = mutableSetOf<String>()
        val otherErrors = mutableSetOf<String>()

        val success = result.body?.optJSONArray("success")?.length() ?: NO_VALUE
        val hasOneOrMoreSuccesses = success > NO_VALUE
        var hasCancelled = result.statusCode == 204 && result.body == null

        errors?.run {
          // Before this loop, hasCancelled is already true for a 204 with no body. Each error
          // value is then sorted. "Already cancelled" counts as a cancellation, not a failure.
          // Texts containing the keyword (checked case-insensitively) go to appleErrors, and all
          // others go to otherErrors. For example, {"a":"Already cancelled","b":"timeout"} sets
          // hasCancelled but still leaves one entry in otherErrors, so the flow fails.
          val keys = keys()
          keys?.forEach {
            val error = optString(it)

            when (error) {
              "Already cancelled" -> hasCancelled = true
              else ->
                if (error.contains("iTunes", true))
                  appleErrors += error
                else otherErrors += error
            }
          }
        }

        val action = if (deactivateOnly) "deactivate_account" else "delete_account"
        val errorMessageRes = if (deactivateOnly) R.string.could_not_deactivate_account else R.string.could_not_delete_account

        if (!hasOneOrMoreSuccesses && !hasCancelled || appleErrors.isNotEmpty() || otherErrors.isNotEmpty()) {
          // The condition above reads as (no success and not cancelled) or any collected error.
          // When only appleErrors exist, their texts are linkified into the message.
          // LinkMovementMethod must then be set on the shown message TextView, because link spans
          // alone are not clickable.
          if (appleErrors.isNotEmpty() && otherErrors.isEmpty()) {
            log("payment/profiles/me returned ${result.statusCode}: ${result.body}")

            hideProgress()

            alertCompatCustom {
              message = SpannableString(appleErrors.joinToString("\n")).apply {
                Linkify.addLinks(this, Linkify.ALL)
              }

              positiveButton(android.R.string.ok) {}
            }.showCompat()?.findViewById<View>(android.R.id.message)?.let {
              (it as? TextView)?.movementMethod = LinkMovementMethod.getInstance()
            }
          } else if (result.body != null) {
            // A non-null body with other errors offers a support contact. Its payload carries the
            // reason, HTTP status and raw body, for example reason
            // cancel_all_subscriptions_delete_account.
            log("payment/profiles/me returned ${result.statusCode}: ${result.body}")

            hideProgress()

            showContactErrorDialog(
              message = string(errorMessageRes),
              onSubmit = {
                contactSupport(addData = { joData ->
                  joData.put("reason", "cancel_all_subscriptions_$action")
                    .put("http_status", result.statusCode)
                    .put("http_result", result.body)
                })
              }
            )
          } else {
            // With no body, a dialog appears only when checkOnline() returns false. The ref joins
            // action and status: delete_account with 500 gives
            // cancel_all_subscriptions_delete_account_500. isReportable chooses the
            // suggest-contact dialog over the plain contact-error dialog.
            log("payment/profiles/me returned ${result.statusCode}: ${result.body}")

            hideProgress()
            if (!checkOnline()) {
              val ref = "cancel_all_subscriptions_${action}_${result.statusCode}"

              if (result.isReportable)
                showSuggestContactDialog(
                  ref,
                  message = string(errorMessageRes)
                )
              else
                showContactErrorDialog(
                  ref,
                  message = string(errorMessageRes)
                )
            }
          }
        } else {
          // Cancellation cleared. The flag stops retries from rerunning the helper at the top. The
          // stored cancelled set is replaced by all known order ids, so hasActiveIabSubscription
          // still sees them later. The cancel item is disabled.
          val preferences = prefs
          preferences.setFlag("prefsKeyCancelledInApp", true)
          preferences.setStringSet(
            "prefsKeyCancelledOrderIds",
            orderIds + preferences.stringSet("prefsKeyForeignOrderIds") + preferences.stringSet("prefsKeyAccountHoldOrderIds")
          )
          findPreference(R.string.key_cancel_subscription)?.isEnabled = false

          FirestarterK<JSONObject>(
            this,
            "business/users/me${if (deactivateOnly) "" else "?hard=true"}",
            host = Config.apiUrl,
            method = MethodType.DELETE,
            onComplete = { deleteResult ->
              hideProgress()

              when {
                // Deletion needs a 204, while deactivation also accepts a 206. Deactivation logs
                // out at once. Deletion records prefsKeyDeletedInApp so that deleteAccount can go
                // straight to showDeleted next time.
                deleteResult.statusCode == 204 || (deactivateOnly && deleteResult.statusCode == 206) -> {
                  if (deactivateOnly) {
                    toast(R.string.profile_deactivated)
                    logOut(LogOutFlow.ACTIVE, true)
                  } else {
                    prefs.setFlag("prefsKeyDeletedInApp", true)
                    showDeleted()
                  }
                }
                else -> {
                  if (!checkOnline()) {
                    // Same ref scheme without the prefix, for example deactivate_account_404.
                    val ref = "${action}_${deleteResult.statusCode}"

                    if (deleteResult.isReportable)
                      showSuggestContactDialog(
                        ref,
                        message = string(errorMessageRes)
                      )
                    else
                      showContactErrorDialog(
                        ref,
                        message = string(errorMessageRes)
                      )
                  }
                }
              }
            }
          )
        }
      }
    )
  }

  /**
   * Returns the configured micro apps paired with the set of authorised apps. Pro-plus alone
   * yields App.THIS; otherwise each unlock flag adds its own app. Configured micro app names are
   * then mapped to App constants by name. runCatching drops any name with no constant, since
   * valueOf throws for those: names PDF_EDITOR and UNKNOWN add only PDF_EDITOR.
   */
  fun getAvailableApps(): Pair<List<MicroApp>, Set<App>> {
    val configuredApps = microApps
    val authorisedApps = mutableSetOf<App>().apply {
      if (isProPlus) add(App.THIS)
      else {
        if (isPremium) add(App.DORDERIO)
        if (isPdfUnlocked) add(App.PDF_EDITOR)
        if (isVideoUnlocked) add(App.VIDEO_EDITOR)
        if (isProUnlockedFlag) add(App.THIS)
      }
    }

    return configuredApps to authorisedApps.apply { addAll(configuredApps.mapNotNull { runCatching { App.valueOf(it.name) }.getOrNull() }) }
  }

  fun showDeleted() {
    // Users with companies get a dialog whose contact link opens in WebContainerActivity, and
    // log-out waits for the dialog to be dismissed. setOnDismissListener returns a non-null Unit,
    // so the elvis log-out runs only when showCompat returns null.
    val showThankYouWithBusinessAccountWarning = hasCompanies

    if (showThankYouWithBusinessAccountWarning) {
      alertCompatCustom {
        val tv = inflateView(R.layout.dialog_text) as TextView
        tv.text = formatString(
          R.string.thanks_for_confirming_as_your_profile_is_linked_to_a_business_account_etc_s,
          AppInfo.contactAddress
        ).toSpanned()
        SelectableLinkMovementMethod.attach(tv, false) { link ->
          tv.context?.startActivity<WebContainerActivity>("text" to link)
        }
        customView = tv

        positiveButton(android.R.string.ok) {}
      }.showCompat()?.setOnDismissListener {
        logOut(LogOutFlow.ACTIVE, true)
      } ?: logOut(LogOutFlow.ACTIVE, true)
    } else {
      // Without companies, the confirmation is a toast followed by an immediate log-out.
      toast(R.string.thanks_for_confirming_your_account_will_be_fully_deleted_within_72_hours)
      logOut(LogOutFlow.ACTIVE, true)
    }
  }

  override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
    super.onActivityResult(requestCode, resultCode, data)

    // 1123 comes back from DowngradeActivity. 7002 comes back from the email-preferences web page,
    // and user details are refreshed then whatever resultCode is.
    if (requestCode == 1123 && resultCode == RESULT_OK)
      findPreference(R.string.key_cancel_subscription)?.isEnabled = false
    else if (requestCode == 7002)
      refreshUserDetails(onFailure = { _ -> toastRequestProcessingError() })
  }

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)

    setTitle(R.string.settings)

    // The app bar scroll is disabled everywhere except on phones in landscape.
    if (!isLandscape || isTablet)
      appBarLayout?.disableScroll()

    // Only signed-in or offline users may stay; everyone else finishes the activity. A data URI
    // ending in "profile" forwards to profile editing and returns before the delete extra is
    // checked. The !! follows the data null check, since dataString is built from data.
    if (isLoggedIn || isOfflineMode) {
      if (intent.data != null && intent.dataString!!.endsWith("profile")) {
        startActivity<EditProfileActivity>()
        return
      }

      if (intent.getBooleanExtra("DELETE_ACCOUNT", false))
        deleteAccount()
    } else
      finish()
  }

  /**
   * EventBus calls this on the main thread. The command string picks which summary to update, and
   * unknown commands are ignored.
   */
  fun onEventMainThread(event: Event) {
    when (event.command) {
      "cmdNotifyProfileChanged" -> {
        // The title passed depends on the mode, as in onPreferencesReady, so the same language
        // item is found offline and online.
        getLanguageCode()?.let {
          loadLanguage(it) { language ->
            findPreferenceTitled(R.string.key_change_language, if (isOfflineMode) R.string.language else R.string.change_language_account_wide)?.summary = language.displayName
          }
        }
        findPreference(R.string.key_email_notifications)?.summary = appPrefs().stringValue("user_email")
      }
      "cmdNotifyCreditChanged" ->
        findPreference(R.string.key_credits)?.summary = formatCount(appPrefs().number("prefsKeyCredit"))

      "cmdLanguageSelected" -> {
        // Selecting the current language does nothing. Offline users get only the local
        // pre-sign-in code and a locale update. A new user with no server language code, outside
        // the excluded flavors, also stays local, and the code is stored as pending. Otherwise a
        // RecreateEvent is posted and the code is saved on the server, with the progress dialog
        // ending when the update completes.
        val language = event.data as Language

        if (language.languageCode != getLanguageCode()) {
          if (isOfflineMode) {
            appPrefs().setStringValue("prefsKeyPreSignInLanguageCode", language.languageCode)
            updateAppLocale(language.languageCode, preSignInCountryCode)
            return
          }

          if (!isPdfFlavor && !isFlyrVideoApp && !isAppFlavorSet &&
            Cache.userDetails?.get("language_code").isNullOrEmpty() && prefs.flag("prefsKeyNew")
          ) {
            prefs.setStringValue("prefsKeyPendingLanguageCode", language.languageCode)
            updateAppLocale(language.languageCode, preSignInCountryCode)
            return
          }

          showProgressDialogRes(R.string.processing)
          EventBus.getDefault().post(ToolbarActivity.RecreateEvent())

          updateUserDetails("language_code" to language.languageCode, onComplete = { _ -> hideProgress() })
        }
      }
      "cmdUnitFilterSelected" ->
        findPreference(R.string.key_paper_measurement_unit)?.summary = (event.data as UnitFilter).title
      "cmdNotifyProUnlocked" ->
        if (!isDestroyed)
          // Skipped once destroyed, so a late event does not recreate a finished activity.
          ActivityCompat.recreate(this)
    }
  }

  fun onEventMainThread(dialog: DialogScreen) {
    // Dialog-screen events go to the same dialog factory that the item clicks use.
    showDialogFactory(dialog)
  }

  /**
   * Items are looked up by key and title and may be null, so actions use safe calls, and sections
   * are removed from their groups rather than hidden.
   */
  override fun onPreferencesReady() {
    val isOffline = isOfflineMode

    val groupAccount = findPreferenceTitled(R.string.key_account, R.string.account) as PreferenceGroup?

    // log in as user of
    val prefCompany = findPreferenceTitled(R.string.key_company, R.string.log_in_as_user_of)
    // The company item stays only when companies exist. Its tap opens the company picker.
    if (hasCompanies) {
      prefCompany?.summary = companyOrDefault.displayName

      setPreferenceClickAction(prefCompany) {
        companyPicker()
      }
    } else if (prefCompany != null && groupAccount != null)
      groupAccount.removePreference(prefCompany)

    // edit profile
    setPreferenceClickAction(findPreferenceTitled(R.string.key_edit_profile, R.string.edit_profile)) {
      startActivity<EditProfileActivity>()
    }

    // change language or language
    val prefLanguage = findPreferenceTitled(R.string.key_change_language, if (isOffline) R.string.language else R.string.change_language_account_wide)
    prefLanguage?.setSummary(R.string.loading)

    // Guards the language tap: the picker opens only after the summary has loaded, either through
    // the offline lookup or through the refreshed user details. Online with no language code,
    // loading ends with an empty summary.
    var languageLabelLoading = true
    if (isOffline) {
      loadLanguage(getLanguageCode() ?: getDefaultLanguageAndCountry(this).first) {
        prefLanguage?.summary = it.displayName
        languageLabelLoading = false
      }
    } else
      refreshUserDetails(onSuccess = { _, _ ->
        getLanguageCode()?.let {
          loadLanguage(it) { language ->
            prefLanguage?.summary = language.displayName
            languageLabelLoading = false
          }
        } ?: run {
          prefLanguage?.summary = null
          languageLabelLoading = false
        }
      })

    setPreferenceClickAction(prefLanguage) {
      if (!languageLabelLoading)
        showDialogFactory(DialogScreen.LANGUAGE_PICKER)
    }

    // email notifications
    val prefEmail = findPreferenceTitled(R.string.key_email_notifications, R.string.email_notifications)
    prefEmail?.summary = appPrefs().stringValue("user_email")

    setPreferenceClickAction(prefEmail) {
      // The profile is fetched first to get a fresh email token. With token t and email e, the
      // page is webUrl + email-preferences/t/e?app=1, and request code 7002 refreshes user details
      // on return. An empty token shows the processing error instead.
      fetchUserProfile(onComplete = { _ ->
        val token = appPrefs().stringValue("email_token")

        if (token.isNotEmpty()) {
          val url = Config.webUrl + "email-preferences/" + token + "/" + appPrefs().stringValue("user_email") + "?app=1"
          startActivityForResult<WebContainerActivity>(7002, "text" to url)
        } else
          toastRequestProcessingError()
      })
    }

    // deactivate profile
    setPreferenceClickAction(findPreferenceTitled(R.string.key_deactivate_profile, R.string.deactivate_profile)) {
      // Mirrors deleteAccount but passes true, so the server user is deactivated rather than
      // hard-deleted.
      alertCompat(
        formatString(R.string.deactivate_s_account_are_you_sure_q, AppInfo.brandName),
        string(R.string.deactivate_account_q)
      ) {
        positiveButton(R.string.deactivate_action) {
          if (!hasActiveIabSubscription(this@SettingsActivity))
            executeDelete(true)
        }
        negativeButton(android.R.string.cancel) {}
      }.showCompat(settings.button.deactivate.key)
    }

    // delete account
    setPreferenceClickAction(findPreferenceTitled(R.string.key_delete_account, R.string.delete_account)) {
      deleteAccount()
    }

    // payments or plan
    val prePaySummary = activeCompany?.planName
    // Only the authorised set matters here, and it feeds the plan branches below.
    val authorisedApps = getAvailableApps().second

    val groupPayments = findPreferenceTitled(R.string.key_payment, R.string.payment) as PreferenceGroup?
    val prefPlan = findPreferenceTitled(R.string.key_plan, R.string.plan)
    val prefCredits = findPreferenceTitled(R.string.key_credits, R.string.credits)
    val prefUpgrade = findPreferenceTitled(R.string.key_upgrade, R.string.upgrade)
    val prefCancel = findPreferenceTitled(R.string.key_cancel_subscription, R.string.cancel_subscription)

    // Tapping the plan opens the store subscription page when in-app order ids exist. Otherwise it
    // opens the web account page when PDF-feature access is active, and otherwise does nothing.
    setPreferenceClickAction(prefPlan) {
      if (orderIds.isNotEmpty()) openSubscriptionsInStore()
      else if (hasPdfFeatureAccess) startActivity<WebContainerActivity>("text" to AppInfo.manageAccountUrl)
    }

    prefCredits?.summary = formatCount(appPrefs().number("prefsKeyCredit"))

    // Order matters. Company plans come first, then PDF feature access, then Dorderio, PDF editor
    // and video editor authorisation, and only then the free plan.
    when {
      prePaySummary != null || hasCompanies -> {
        prefPlan?.summary = when {
          prePaySummary != null -> prePaySummary
          else -> {
            // The first matching role wins. For example, {ROLE_BUSINESS, ROLE_ULTIMATE} gives
            // Ultimate, and no matching role gives the pro-plus text.
            val roles = appPrefs().stringSet("prefsKeyRoles")

            when {
              roles.contains("ROLE_ULTIMATE") -> "Ultimate"
              roles.contains("ROLE_ENTERPRISE") -> "Enterprise"
              roles.contains("ROLE_BUSINESS") -> "Business"
              else -> string(R.string.pro_plus)
            }
          }
        }

        // Credits are removed when there is a prepaid plan name, or when the enabled check in this
        // condition returns false.
        if (prefCredits != null && (prePaySummary != null || !isShutterstockEnabled()) && groupPayments != null)
          groupPayments.removePreference(prefCredits)

        setPreferenceClickAction(prefCancel) {
          startActivity<WebContainerActivity>("text" to AppInfo.manageAccountUrl)
        }

        // Company plans cancel through the web account page and have no upgrade item.
        groupPayments?.removePreference(prefUpgrade)
      }
      hasPdfFeatureAccess -> {
        setPreferenceClickAction(prefCancel) { startActivityForResult<DowngradeActivity>(1123, "argFromInApp" to true) }

        prefPlan?.summary =
            if (sharedWorkspaceId != 0L || memberOfWorkspaces.isEmpty()) {
              if (isProPlus) {
                // A null id for a pro-plus user triggers a workspace fetch. If the fetch reveals
                // an invited membership, the summary is rewritten later from the callback. Any
                // throw there is logged through logThrowable instead of escaping.
                if (sharedWorkspaceId == null)
                  fetchSharedWorkspaces(refresh = true) { success, _, _ ->
                    if (success && sharedWorkspaceId == 0L && memberOfWorkspaces.isNotEmpty()) {
                      try {
                        groupPayments?.removePreference(prefCancel)
                        prefPlan?.summary = formatString(R.string.s1_s2_in_brackets, string(R.string.invited), string(R.string.pro_plus))
                      } catch (t: Throwable) {
                        logThrowable(6, t)
                      }
                    }
                  }

                string(R.string.pro_plus)
              } else {
                AppInfo.appName + ' ' + if (isDorderioFlyr && !isAppFlavorSet) string(R.string.premium) else string(R.string.pro)
              }
            } else {
              groupPayments?.removePreference(prefCancel)

              formatString(R.string.s1_s2_in_brackets, string(R.string.invited), string(R.string.pro_plus))
            }

        if (prefCredits != null && !isShutterstockEnabled() && groupPayments != null) groupPayments.removePreference(prefCredits)

        // Pro-plus users lose the upgrade item. Others get an upgrade that skips the survey.
        if (isProPlus)
          groupPayments?.removePreference(prefUpgrade)
        else setPreferenceClickAction(prefUpgrade) { openUpgrade("Settings", skipSurvey = true) }
      }
      authorisedApps.contains(App.DORDERIO) -> {
        // When another app grants the plan, cancelling is handed to that app with a downgrade
        // action.
        prefPlan?.summary = "Acme Studio ${if (isProPlus) string(R.string.pro_plus) else string(R.string.premium)}"

        if (prefCredits != null && !isShutterstockEnabled() && groupPayments != null) groupPayments.removePreference(prefCredits)

        setPreferenceClickAction(prefCancel) { openApp(App.DORDERIO, "downgrade") }
        setPreferenceClickAction(prefUpgrade) { openUpgrade("Settings", skipSurvey = true) }
      }
      authorisedApps.contains(App.PDF_EDITOR) -> {
        prefPlan?.summary = "${string(R.string.app_pdf_editor)} ${string(R.string.pro)}"

        if (prefCredits != null && !isShutterstockEnabled() && groupPayments != null) groupPayments.removePreference(prefCredits)

        // Picks the installed PDF app in order: PDF_EDITOR_PRO, then PDF_EDITOR, then the two
        // listed package ids, each opened through a deep link with an early return. If none is
        // installed, PDF_EDITOR is used.
        setPreferenceClickAction(prefCancel) {
          val app =
            when {
              App.PDF_EDITOR_PRO.isInstalled(this) -> App.PDF_EDITOR_PRO
              App.PDF_EDITOR.isInstalled(this) -> App.PDF_EDITOR
              App.isPackageInstalled("com.dorderio.pdfeditor", this) -> {
                openAppDeepLink("com.dorderio.pdfeditor", App.PDF_EDITOR.packageId, "downgrade", true)

                return@setPreferenceClickAction
              }
              App.isPackageInstalled("com.dorderio.pdf", this) -> {
                openAppDeepLink("com.dorderio.pdf", App.PDF_EDITOR.packageId, "downgrade", true)

                return@setPreferenceClickAction
              }
              else -> App.PDF_EDITOR
            }

          openApp(app, "downgrade")
        }

        setPreferenceClickAction(prefUpgrade) { openUpgrade("Settings", skipSurvey = true) }
      }
      authorisedApps.contains(App.VIDEO_EDITOR) -> {
        prefPlan?.summary = "${string(R.string.app_video_editor)} ${string(R.string.pro)}"

        if (prefCredits != null && !isShutterstockEnabled() && groupPayments != null) groupPayments.removePreference(prefCredits)

        setPreferenceClickAction(prefCancel) { openApp(App.VIDEO_EDITOR, "downgrade") }
        setPreferenceClickAction(prefUpgrade) { openUpgrade("Settings", skipSurvey = true) }
      }
      else -> {
        // Free plan: there is nothing to cancel, and the upgrade keeps its survey.
        prefPlan?.setSummary(R.string.free_forever)

        groupPayments?.removePreference(prefCancel)

        setPreferenceClickAction(prefUpgrade) { openUpgrade("Settings") }
      }
    }

    // version
    val groupApp = findPreferenceTitled(R.string.key_app, R.string.app) as PreferenceGroup?

    val versionAndEnvironment = buildString {
      append(formatString(R.string.app_version_s_v_s_d, AppInfo.appName, "4.6.3", 458))

      // Non-production builds add an environment line. An overridden environment shows the team
      // and the stored override value.
      if (!Config.isProduction) {
        if (Config.isStaging)
          append("\nstaging")
        else if (Config.isEnvironmentOverridden) {
          append("\n${if (Config.isQa) "QA team" else "local dev"} (${appPrefs().stringValue("prefsKeyEnvironmentOverride")})")
        } else if (Config.isQa)
          append("\nQA (tap here to see environment setup in browser)")
        else append("\ndev")
      }
    }

    // The title carries the API-version placeholder that the status request below replaces.
    val prefVersion = findPreference(
      R.string.key_version_code,
      "$versionAndEnvironment${if (Config.isProduction) "" else "\nAPI version: checking\u2026"}"
    )
    setPreferenceClickAction(prefVersion) {
      // The copied text is the current title, so it includes the API line once that has loaded. QA
      // builds also open the web URL.
      copyToClipboard(prefVersion!!.title.toString(), R.string.text_copied_to_clipboard, R.string.error)
      if (Config.isQa) {
        openInBrowser(Config.webUrl)
      }
    }

    if (!Config.isProduction) {
      FirestarterK<JSONObject>(
        this,
        "status",
        host = Config.apiUrl,
        anonymous = !isLoggedIn,
        onComplete = { result ->
          prefVersion?.title = "$versionAndEnvironment\nAPI version: ${result.body?.getString("version") ?: "failed"} (${result.body?.getString("hash") ?: result.statusCode})"
        }
      )
    }

    // app theme
    val prefTheme = findPreferenceTitled(R.string.prefsKeyTheme, R.string.app_theme) as ListPreference?
    prefTheme?.entries = resources.getStringArray(R.array.app_themes_names)
    // The list values are night-mode integers stored as strings. On API 21, or when following the
    // system, the app restarts after 300 ms. Other modes rely on setDefaultNightMode alone.
    val onThemeChange: (Any) -> Unit = {
      Analytics.logEvent("App theme", mapOf("night_mode" to it.toString()))

      val mode = Integer.parseInt(it.toString())
      AppCompatDelegate.setDefaultNightMode(mode)

      // Restart after a short delay on API 21 or when following the system setting
      if (Build.VERSION.SDK_INT == 21 || mode == AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM) {
        runDelayed(300L) { restartApp() }
      }
    }
    prefTheme?.setOnPreferenceChangeListener(PreferenceChangeListener(onThemeChange))

    // paper size & measurement unit
    findPreference(
      R.string.key_paper_measurement_unit,
      formatString(R.string.s1_s2_in_brackets, string(R.string.paper_size), string(R.string.measurement_unit))
    )?.let {
      // Removed in isFlyrNonGrids builds. Otherwise the item opens the unit picker, whose choice
      // returns through cmdUnitFilterSelected.
      it.summary = paperMeasureUnit.title

      if (isFlyrNonGrids)
        groupApp?.removePreference(it)
      else
        setPreferenceClickAction(it) { showDialogFactory(DialogScreen.UNIT_FILTER_PICKER) }
    }

    // upload originals
    findPreferenceTitled(R.string.prefsKeyUploadInOriginal, R.string.upload_in_original_quality)?.setOnPreferenceChangeListener(
      PreferenceChangeListener {
        // Only logs the toggle to analytics.
        Analytics.logEvent("Upload original", mapOf("enabled" to it.toString()))
      }
    )

    // open source licenses
    val prefLicenses = findPreferenceTitled(R.string.key_licenses, R.string.open_source_licenses)
    setPreferenceClickAction(prefLicenses) {
      val builder = LibsBuilder().apply {
        U(false)
        V(false)
        a0(true)
        X("appcompat_v7", "recyclerview_v7", "constraint_layout", "support_cardview", "Dagger2")
        Z("google_services", "play_publisher", "LeakCanary")
        withActivityTitle(string(R.string.open_source_licenses))
        withFields(config.R.string::class.java.fields)
      }
      startActivity(builder.H(this, OpenSourceLicensesActivity::class.java))
    }

    // log out (or not) or sign in
    val prefLogOut = findPreferenceTitled(R.string.key_log_out, R.string.log_out)
    val prefSignIn = findPreferenceTitled(R.string.key_log_in, R.string.sign_in)
    // Offline: removing and re-adding moves language, licenses and sign-in to the end of the app
    // group. Log-out is removed and never re-added. Language must leave the account group here,
    // before that group is dropped below.
    if (isOffline) {
      groupAccount?.removePreference(prefLanguage)
      groupApp?.removePreference(prefLicenses)
      groupApp?.removePreference(prefLogOut)
      groupApp?.removePreference(prefSignIn)

      groupApp?.addPreference(prefLanguage)
      groupApp?.addPreference(prefLicenses)
      groupApp?.addPreference(prefSignIn)

      setPreferenceClickAction(prefSignIn) { signIn(null) }
    } else {
      setPreferenceClickAction(prefLogOut) { logOut(LogOutFlow.ACTIVE) }
      // Online users keep log-out and lose sign-in.
      if (prefSignIn != null && groupApp != null) groupApp.removePreference(prefSignIn)
    }

    // spacing
    val groupSpacing = findPreference(R.string.key_preference_screen, null) as PreferenceGroup?
    if ((isLandscape && !isTablet || isOffline) && groupSpacing != null) {
      // The spacing item is dropped on phones in landscape and in offline mode.
      groupSpacing.removePreference(findPreference(R.string.key_spacing))
    }

    // offline mode has no account or payment sections
    if (isOffline) {
      // Offline mode drops the whole account and payment groups. The language item survives
      // because it was already moved into the app group.
      groupSpacing?.removePreference(groupAccount)
      groupSpacing?.removePreference(groupPayments)
    }
  }
}
