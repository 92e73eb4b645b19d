package com.dorderio.app.widget

import android.view.View
import com.dorderio.app.DialogScreen
import com.dorderio.app.model.Cache
import com.dorderio.app.model.Event
import com.dorderio.app.model.UnitFilter
import com.dorderio.app.network.FirestarterK
import com.dorderio.app.network.MethodType
import com.dorderio.app.utilities.activeCompanyIdString
import com.dorderio.app.utilities.toRequestBody
import com.dorderio.app.utilities.userPrefs
import com.dorderio.core.fragment.FileSourceDialog
import com.dorderio.core.util.nameLowerCase
import com.dorderio.flyers.R
import common.getInt
import common.put
import org.json.JSONObject

/**
 * The paper sizes and measurement units the format lists show (the settings and the format
 * order): automatic (by the user's country), U.S., international or all. The choice is kept on
 * the user's membership of the company ("paper_measure_unit"), in the user's preferences and in
 * Cache.unitFilter, and told to the screens as "cmdUnitFilterSelected" with the [UnitFilter] as
 * data.
 */
class UnitFilterPicker : FileSourceDialog<UnitFilter>() {

    override fun getDialogTag(): String = DialogScreen.UNIT_FILTER_PICKER.name

    override val title: String get() = "Unit filter picker"

    override fun getDialogTitleRes(): Int = R.string.measurement_unit

    override val initialItems: List<UnitFilter> get() = UnitFilter.values().toList()

    override fun onItemClick(v: View, position: Int) {
        val filter = items.getOrNull(position) ?: return
        val prefs = userPrefs()

        Cache.unitFilter = filter
        prefs.put("paper_measure_unit", filter.nameLowerCase)

        val memberId = prefs.getInt("member_id")
        if (memberId != 0)
            FirestarterK<JSONObject>(
                activity,
                "brand/companies/%1\$s/memberships/%2\$s".format(activeCompanyIdString, memberId),
                JSONObject().put("paper_measure_unit", filter.nameLowerCase).toRequestBody(),
                method = MethodType.PATCH
            ) { }

        Event("cmdUnitFilterSelected", data = filter).post(0L)
        dismiss()
    }
}
