/*
 * Syncs a company's workspace propagation requests with its formats, and does nothing when the
 * company has no workspace. Requests whose target format is missing or no longer propagating are
 * removed, and then a request is added for every propagating format. A websocket ping subscription
 * starts afterwards only when andSubscribe is true.
 */
package com.dorderio.app.utilities

import android.content.Context

import com.dorderio.app.Dorderio
import com.dorderio.app.model.AutomationType
import com.dorderio.app.model.Company
import com.dorderio.app.model.Format as Format2
import com.dorderio.app.model.PendingDesignRequest
import com.dorderio.app.network.ws.PendingDesignWsPinger

suspend fun updatePropagationRequests(
    company: Company,
    andSubscribe: Boolean,
    context: Context
) {
    if (company.workspace == null)
        return

    // The same string id is both the formats lookup key and the propFromId of every new request.
    val companyId = company.id.toString()
    val formats = Dorderio.formatRepository.getFormats(companyId)

    // Remove workspace requests whose target format is no longer propagating
    val pendingRequests = TemplateAutomation.pendingRequests().toMutableList()
    // Iterating over a copy lets the loop remove entries from pendingRequests without changing the
    // list being walked.
    pendingRequests.toList().asSequence().filter { request ->
        request.type == AutomationType.WORKSPACE && request.propToId != null &&
            formats.none { it.id == request.propToId && it.isPropagating }
    }.forEach { request ->
        TemplateAutomation.removeRequest(request.designId)
        pendingRequests.remove(request)
    }

    // Request propagation for every format that is propagating
    formats.asSequence().filter(Format2::isPropagating).forEach { format ->
        val request = PendingDesignRequest(
                designId = format.id.toString(),
                type = AutomationType.WORKSPACE,
                contactId = company.id,
                propFromId = companyId,
                propToId = format.id
            )

        TemplateAutomation.addRequest(request)
    }

    if (andSubscribe)
        PendingDesignWsPinger.subscribe(context)
}
