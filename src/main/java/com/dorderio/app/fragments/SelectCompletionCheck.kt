/*
 * Decides what happens when a template is picked, once both the credit load and the expenses load
 * have reported in. The credit and expenses callbacks share these boolean refs and call this check
 * after setting their own flag, so only the later of the two gets past the gates. It then toasts
 * an error, selects the template directly, opens a viewer for restricted templates, asks for an
 * upgrade when credits fall short, or opens the credit screen.
 */
package com.dorderio.app.fragments

import analytics.Analytics
import android.view.View
import com.dorderio.app.Screen
import com.dorderio.app.activity.AvailableCreditActivity
import com.dorderio.app.activity.main.ViewerActivity
import com.dorderio.app.model.Cache
import com.dorderio.app.model.Event
import com.dorderio.app.utilities.toastCheckConnectionOrError as toastCheckConnectionOrErrorDefault
import com.dorderio.app.utilities.upgradeToDefault
import com.dorderio.core.util.serialized as toJsonString
import common.getInt as readInt
import com.dorderio.app.utilities.userPrefs
import kotlin.jvm.internal.Ref
import com.dorderio.app.model.CachedAccount
import com.dorderio.app.model.RecyclerItem
import com.dorderio.app.model.RestrictedTemplate
import com.dorderio.app.model.TemplateInfo
import org.jetbrains.anko.intentFor
import org.json.JSONObject
import extensions.isActive as isUsable
import extensions.lifecycleActivity

class SelectCompletionCheck(
  private val templates: Templates,
  private val creditLoaded: Ref.BooleanRef,
  private val expensesLoaded: Ref.BooleanRef,
  private val error: Ref.BooleanRef,
  private val item: RecyclerItem,
  private val view: View?,
  private val position: Int,
  private val restrictions: JSONObject,
  private val format: CachedAccount?,
  private val ownedTemplatesHaveChanged: Ref.BooleanRef
) : () -> Unit {
  override fun invoke() {
    fun checkCompletion() {
      // Loading is hidden as soon as both loads finish, even when the fragment can no longer act
      // on the result.
      if (creditLoaded.element && expensesLoaded.element)
        templates.setLoading(View.GONE)

      if (creditLoaded.element && expensesLoaded.element && templates.isUsable()) {
        if (error.element)
          templates.toastCheckConnectionOrErrorDefault()
        else if (Cache.longIds.contains((item as TemplateInfo).id))
          templates.selectTemplate(view, position, item, restrictions)
        else {
          val selectedTemplateIsRestricted = item is RestrictedTemplate

          // In the create flow, restricted templates open a viewer instead of the credit screen,
          // except on the generated templates screen.
          if (templates.type != Screen.GENERATED_TEMPLATES && templates.pickTemplateFlow == PickTemplateFlow.CREATE && selectedTemplateIsRestricted) {
            templates.startActivity(
              templates.lifecycleActivity?.intentFor<ViewerActivity>(
                "argRequiredCredit" to item.credits(format),
                "argRestrictedTemplate" to item.toJsonString(),
                "argLayoutFormat" to format?.toJsonString(),
                "argShowAll" to templates.showAll,
                "item" to templates.hashCode()
              )
            )
          } else {
            val credits = userPrefs().readInt("prefsKeyCredit")

            // For example, 3 stored credits against a template costing 5 logs the shortfall and
            // starts the upgrade path.
            if (credits < item.credits(format)) {
              // The format falls back to its id, and the template name falls back to the title and
              // then the id.
              Analytics.logEvent(
                "Insufficient credits for template",
                mapOf(
                  "format" to (format?.name ?: item.formatId.toString()),
                  "template" to ((item as? RestrictedTemplate)?.displayName ?: item.title ?: item.id.toString())
                )
              )

              templates.lifecycleActivity.upgradeToDefault("Pick premium template")
            } else {
              // Without a view there is no preview uri, so the preview extra below is left out.
              val previewUri = view?.let { templates.getPreviewUri(it, position, item) }

              templates.startActivity(templates.lifecycleActivity?.intentFor<AvailableCreditActivity>(
                "argRequiredCredit" to item.credits(format),
                "argTemplate" to item.toJsonString(),
                "argLayoutFormat" to format?.toJsonString(),
                "item" to templates.hashCode()
              )?.apply {
                // Index of the selection among the templates that are not restricted
                if (templates.hasRestrictedTemplate())
                  putExtra("index", position - templates.items.subList(0, position).count { it !is RestrictedTemplate })
                if (previewUri != null)
                  putExtra("argPreviewUrl", "$previewUri")
              })
            }
          }
        }
      }

      // This runs after both loads whatever the error or usability state, so owned-template
      // changes are announced even when no selection was made.
      if (creditLoaded.element && expensesLoaded.element && ownedTemplatesHaveChanged.element)
        Event("cmdNotifyOwnedTemplatesChanged").post(0L)
    }

    checkCompletion()
  }
}
