package com.dorderio.app.activity

import android.os.Bundle
import com.dorderio.app.Screen
import com.dorderio.app.model.TemplatePlaceholdersGroupType
import com.dorderio.core.activity.ContainerActivity
import extensions.withArguments

/**
 * Sets up the automation of a collection (campaign): opens the placeholder screen where the user
 * fills in what the automatically created designs carry, for the campaign "argCampaignId" of the
 * company "argCompanyId" (0 for the user's own), titled with the collection's name ("text").
 * "argElementType" (an ordinal of [TemplatePlaceholdersGroupType]) picks which placeholders it
 * lists; the texts when absent.
 */
class TemplateAutomationActivity : ContainerActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        intent.getStringExtra("text")?.takeIf { it.isNotEmpty() }?.let { title = it }

        // After a restore the container adopts the screen it showed
        if (savedInstanceState != null || getCurrentScreen() != null)
            return

        val campaignId = intent.getLongExtra("argCampaignId", -1L)
        if (campaignId < 0L) {
            finish()
            return
        }

        val elementType = intent.getIntExtra("argElementType", TemplatePlaceholdersGroupType.TEXT.ordinal)
        val screen = Screen.TEMPLATE_PLACEHOLDER_FILLER.create().withArguments(
            "argCampaignId" to campaignId,
            "argCompanyId" to intent.getLongExtra("argCompanyId", 0L),
            "argElementType" to elementType
        )
        startFragment(screen)
    }
}
