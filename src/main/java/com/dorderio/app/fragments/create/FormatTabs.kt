package com.dorderio.app.fragments.create

import com.dorderio.app.Dorderio
import com.dorderio.app.model.CachedAccount
import com.dorderio.app.model.Format

/**
 * What the tab of a layout format shows: its icon ([iconId], 0 for none), its [title], the
 * [tooltip] a long press shows and the short name ([shortName], such as "A4") shown in place of an
 * icon.
 */
data class FormatTabInfo(val iconId: Int, val title: String, val tooltip: String, val shortName: String?)

/** What the tab of this layout format shows ([CachedAccount.iconInfo], with its size as the tooltip) */
val CachedAccount.tabInfo: FormatTabInfo
    get() {
        val icon = iconInfo
        return FormatTabInfo(icon.iconRes, icon.text, if (formatName.isEmpty()) sizeText else "$formatName, $sizeText", icon.iconText)
    }

/** The template collection (campaign) of the user's company whose templates use this format; null for none */
val CachedAccount.campaign: Format?
    get() = if (campaignId == 0L) null
    else Dorderio.formatsRepository.getFormats(null).firstOrNull { it.id == campaignId }
