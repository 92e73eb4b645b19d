/*
 * Saves a palette rename when the name field loses focus. A changed, non-empty name is sent as a
 * PATCH to the palette's own URL. The local palette keeps its old name until the response has
 * data; then it takes the new name, is posted in an update event and the row refreshes.
 */
package com.dorderio.app.fragments.library

import android.view.View
import com.dorderio.app.model.BrandKitPalette
import com.dorderio.app.model.Event
import com.dorderio.app.network.FirestarterK
import com.dorderio.app.network.MethodType
import com.dorderio.app.utilities.toRequestBody
import com.dorderio.app.widget.EditTextWithOnBack
import com.dorderio.core.util.setCanBeFocused
import com.dorderio.core.util.textString
import analytics.Analytics
import extensions.lifecycleActivity

class PalettesViewHolderSetup6(
    val holder: BrandKitElementsWithPlaceholders.PalettesViewHolder,
    val etName: EditTextWithOnBack,
    val palette: BrandKitPalette,
    private val name: String,
    val context: BrandKitContext
) : View.OnFocusChangeListener {
    override fun onFocusChange(v: View?, hasFocus: Boolean) {
        val newName = etName.textString

        // Nothing happens on gaining focus or on an unchanged name. An empty name is also ignored,
        // so the field keeps its text while the palette keeps its old name.
        if (!hasFocus && newName != palette.name) {
            if (newName.isNotEmpty()) {
                holder.setPlaceholdersVisible(true)

                // The field cannot take focus while the request runs, and it is made focusable
                // again after any response.
                setCanBeFocused(etName, false)

                Analytics.track("Update library palette")

                // The URL is the passed name plus the id, so a name of x with id 7 gives x/7.
                FirestarterK(
                    activity = holder.fragment.lifecycleActivity,
                    endpoint =
                        name +
                            "/${palette.id}",

                    method = MethodType.PATCH,
                    body =
                    palette.clone().apply {
                        name = newName
                    }.toJsonWithId(
                    ).toRequestBody(),
                    apiUrl = context.apiUrl()
                ) {
                    if (it.data != null) {
                        palette.name = newName

                        Event(
                            "cmdBrandKitPaletteUpdated",
                            palette
                        ).post3(0)
                        holder.refresh()
                    } else {
                        // On failure, the palette keeps its old name even though the field still
                        // shows the new text.
                        holder.fragment.setLoading()
                        holder.setPlaceholdersVisible(false)
                    }

                    setCanBeFocused(etName, true)
                }
            }
        }
    }
}
