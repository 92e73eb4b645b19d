/*
 * Builds the setup page that edits the company name, website and phone number and saves all three
 * in one user-details update. The fields are prefilled from the cached user details. The phone
 * field is reformatted as the user types so that it keeps a plus sign, and commit uses the visible
 * progress view to reject a second save while one is running.
 */
package com.dorderio.app.fragments.tour

import android.os.Bundle
import android.view.View
import androidx.core.view.isVisible
import common.ScreenId
import com.dorderio.app.Screen
import com.dorderio.app.model.Cache
import com.dorderio.app.utilities.updateUserDetails
import com.dorderio.core.fragment.ScreenFragment
import com.dorderio.core.util.addTextEditedListener
import com.dorderio.core.util.textString
import com.dorderio.core.view.TextInputEditText
import com.dorderio.flyers.R
import t.PagerPage
import analytics.Analytics
import java.util.HashMap
import extensions.lifecycleActivity

class BrandKitCompanyDetails : ScreenFragment(), PagerPage {

    override val screen: ScreenId = Screen.BRAND_KIT_DETAILS

    override val layoutId: Int
        get() = R.layout.fragment_brand_kit_details

    override fun commit(andDo: () -> Unit) {
        val progress = findCachedView(R.id.progressMain)

        // Wait for previous network requests to complete
        if (progress?.isVisible == true)
            // The overlapping commit is dropped and its andDo never runs.
            return

        setProgress(View.VISIBLE)

        val companyName = (findCachedView(R.id.etCompanyName) as TextInputEditText).textString
        val companyWebsite = (findCachedView(R.id.etWebsiteUrl) as TextInputEditText).textString
        val companyNumber = (findCachedView(R.id.etPhoneNumber) as TextInputEditText).textString.let {
            // The phone listener keeps a plus in the field, so a bare "+" means no number was
            // typed and is saved as empty.
            if (it == "+")
                ""
            else
                it
        }

        // onError hides the progress to allow a retry. On success each non-empty field is logged
        // on its own and then andDo runs.
        lifecycleActivity?.updateUserDetails(
            "company_name" to companyName,
            "company_website" to companyWebsite,
            "company_phone_number" to companyNumber,
            onError = { setProgress(View.GONE); true },
            onSuccess = {
                if (companyName.isNotEmpty())
                    Analytics.logAction("company_name")
                if (companyWebsite.isNotEmpty())
                    Analytics.logAction("company_website")
                if (companyNumber.isNotEmpty())
                    Analytics.logAction("company_phone_number")

                andDo()
            }
        )
    }

    override fun clearViews() {
        viewCache?.clear()
    }

    override fun onCreateView(savedInstanceState: Bundle?) {

        // Keep a leading "+" and strip invalid leading digits
        (findCachedView(R.id.etPhoneNumber) as TextInputEditText).addTextEditedListener {
            // Examples: "123" becomes "+123", "+044" loses the zero and becomes "+44", and "+105"
            // or "+115" loses its second digit and becomes "+15". The check looks for a plus
            // anywhere, not only at the start.
            if (!it.contains('+'))
                it.insert(0, "+")

            else if (it.startsWith("+0"))
                it.delete(1, 2)

            else if (it.startsWith("+10") || it.startsWith("+11"))
                it.delete(2, 3)
        }
        
        val cachedUserDetails = Cache.userDetails

        cachedUserDetails?.let { details ->
            (findCachedView(R.id.etCompanyName) as TextInputEditText).setText(details["company_name"]?.firstOrNull() ?: "")
            (findCachedView(R.id.etWebsiteUrl) as TextInputEditText).setText(details["website"]?.firstOrNull() ?: "")
            (findCachedView(R.id.etPhoneNumber) as TextInputEditText).setText(details["company_phone_number"]?.firstOrNull() ?: details["phone"]?.firstOrNull() ?: "")
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // The cache is cleared so a rebuilt view does not receive views from the destroyed layout.
        clearViews()
    }

    // region VIEW CACHING
    private var viewCache: HashMap<Int, View?>? = null

    /**
     * Lazily creates the map, then returns a cached view or finds and caches it in the root view;
     * returns null while no view exists.
     */
    fun findCachedView(id: Int): View? = viewCache.let { viewCache ->
        val cache = if (viewCache == null) {
            val newCache = HashMap<Int, View?>()
            this.viewCache = newCache
            newCache
        } else viewCache

        cache[id] ?: view?.let { root -> root.findViewById<View?>(id).also { cache[id] = it } }
    }
    // endregion
}
