package com.dorderio.app.utilities

import android.app.Activity
import android.content.Context
import androidx.appcompat.app.AlertDialog
import com.dorderio.app.fragments.library.BrandKitContext
import com.dorderio.app.model.BrandKitAsset
import com.dorderio.flyers.R

/**
 * Lets the user choose between their own brand kit and the company's. [callback] gets the context
 * of the chosen kit that is of the same kind as [current] (managing, picking into the editor, or
 * picking elsewhere). Unless [requireChoice], the user may also close the dialog without choosing.
 */
fun pickBrandKitContext(activity: Activity, requireChoice: Boolean, current: BrandKitContext, callback: (BrandKitContext) -> Unit) {
    val choices = when {
        current.isManagement -> listOf(BrandKitContext.MANAGE_USER_ASSETS, BrandKitContext.MANAGE_COMPANY_ASSETS)
        current.isEditor -> listOf(BrandKitContext.EDITOR_USER_ASSETS, BrandKitContext.EDITOR_COMPANY_ASSETS)
        else -> listOf(BrandKitContext.USER_ASSETS, BrandKitContext.COMPANY_ASSETS)
    }
    val labels = arrayOf<CharSequence>(activity.getString(R.string.my_assets), activity.getString(R.string.workspace_assets))

    AlertDialog.Builder(activity)
        .setTitle(R.string.brand_kit)
        .setCancelable(!requireChoice)
        .setSingleChoiceItems(labels, if (current.isCompany) 1 else 0) { dialog, which ->
            dialog.dismiss()
            callback(choices[which])
        }
        .show()
}

/**
 * Loads the brand kit the user works with (the active company's, else their own; see
 * [BrandKitContext.current]) and tells [callback] whether that worked.
 */
fun Context?.fetchBrandKits(callback: (Boolean) -> Unit) = BrandKitContext.current().loadAssets(this, false, callback)

/**
 * Loads the brand kit of the company [companyKey]: the user's own kit for the shared company
 * ("dorderio"), else the active company's. [callback] hears whether that worked.
 */
fun getBrandAssets(context: Context?, companyKey: String, callback: (Boolean) -> Unit) =
    (if (companyKey == "dorderio" || !useCompanyAssets()) BrandKitContext.USER_ASSETS else BrandKitContext.COMPANY_ASSETS)
        .loadAssets(context, false, callback)

/**
 * Tells the user that [assets] (just licensed) are in their brand kit, then runs [andThen] when
 * they close the message.
 */
fun Activity.showAddedToBrandKit(assets: List<BrandKitAsset>, andThen: (Activity.() -> Unit)? = null) {
    val names = assets.map { it.name.ifEmpty { it.type } }.distinct()
    if (names.isEmpty()) {
        andThen?.invoke(this)
        return
    }

    AlertDialog.Builder(this)
        .setTitle(if (BrandKitContext.current().isCompany) R.string.workspace_assets else R.string.my_assets)
        .setMessage(names.joinToString("\n"))
        .setPositiveButton(android.R.string.ok, null)
        .setOnDismissListener { andThen?.invoke(this) }
        .show()
}

/** Tells the user that [asset] is in their brand kit; see [showAddedToBrandKit]. */
fun Activity.showAddedToBrandKitItem(asset: BrandKitAsset?, andThen: (Activity.() -> Unit)?) =
    showAddedToBrandKit(listOfNotNull(asset), andThen)

/** Adds the brand kit assets among [purchased] (just licensed) to the user's brand kit; see [BrandKitContext.addAssets]. */
fun updateBrandKitAssets(context: Context?, purchased: List<*>) =
    BrandKitContext.current().addAssets(purchased, notify = true)
