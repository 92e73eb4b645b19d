package com.dorderio.app.fragments.template

import kotlinx.coroutines.CoroutineScope

/**
 * Used by [TemplateSection] while refreshing from the network to show the placeholder template.
 */
internal class TemplateSectionRefreshLambda(
    private val section: TemplateSection
) {

    suspend operator fun CoroutineScope.invoke() {
        // Hands setItems a one-element list holding only the placeholder template.
        section.setItems(listOf(TemplateSection.getPlaceholderTemplate()))
    }
}
