/*
 * Handles the company sign-in response. A non-null map means success: the company becomes active,
 * its night mode is saved and applied if it differs, its key goes into config, and MainActivity
 * restarts in a fresh task. On failure with an onFailure handler and an id other than 1, the
 * company list is fetched again to decide the outcome. Otherwise the dialog is closed and either
 * an error toast or a contact dialog is shown.
 */
package com.dorderio.app.utilities

import android.content.Intent
import androidx.appcompat.app.AppCompatDelegate
import api.AnyApiResponse as ApiResponse
import com.dorderio.app.activity.main.MainActivity
import com.dorderio.app.model.Cache
import com.dorderio.app.network.isNetworkError
import com.dorderio.core.base.Config
import com.dorderio.core.util.toolbarActivity as getToolbarActivity
import com.dorderio.flyers.R
import common.defaultPrefs
import helpers.findActivity
import common.put as putStringRes
import com.dorderio.app.model.Company
import org.jetbrains.anko.intentFor

class ChangeCompanyResultHandler(
  private val changeContext: ChangeCompanyContext,
  private val company: Company
) : (ApiResponse, Map<*, *>?) -> Unit {

  override fun invoke(response: ApiResponse, map: Map<*, *>?) {
    if (map != null) {
      setActiveCompany(changeContext.id, false)

      val config = Config.instance
      company.nightMode?.let { nightMode ->
        if (AppCompatDelegate.getDefaultNightMode() != nightMode) {
          defaultPrefs().putStringRes(R.string.prefsKeyTheme, nightMode.toString())
          AppCompatDelegate.setDefaultNightMode(nightMode)
        }
      }
      config.setCompanyKey(company.key)

      // The activity found from the context is finished first; if no activity is found, this step
      // is skipped.
      changeContext.context.findActivity()?.finish()
      val context = changeContext.context
      context.startActivity(
        context.intentFor<MainActivity>(
          *changeContext.params
        ).apply {
          // Start MainActivity in a new task, clearing the current one
          addFlags(
            Intent.FLAG_ACTIVITY_CLEAR_TASK or
            Intent.FLAG_ACTIVITY_NEW_TASK
          )
        }
      )
    } else if (changeContext.onFailure != null && changeContext.id != 1) {
      fetchCompanies(changeContext.context) { refresh, code, _ ->
        if (refresh && Cache.cachedCompanies?.any { it.id == changeContext.id.toLong() } != true) {
          changeContext.onFailure.invoke(false)
        } else {
          changeContext.context.getToolbarActivity()?.dismissDialog()

          if (code.isNetworkError) {
            changeContext.context.toastRequestProcessingError()
          } else {
            // If no toolbar activity is found, the elvis falls back to a toast.
            changeContext.context.getToolbarActivity()?.showSuggestContactDialog("company_sign_in_$code")
              ?: changeContext.context.toastRequestProcessingError()
          }

          changeContext.onFailure.invoke(true)
        }
      }
    } else {
      changeContext.context.getToolbarActivity()?.dismissDialog()

      if (response.isError)
        changeContext.context.toastRequestProcessingError()
      else changeContext.context.getToolbarActivity()?.showSuggestContactDialog("company_sign_in_${response.errorCode}")
        ?: changeContext.context.toastRequestProcessingError()
    }
  }
}
