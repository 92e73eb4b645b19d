/*
 * Lets the user pick brand kit colours for six fixed placeholder keys, each tied to a row in the
 * layout. Tapping a row opens the colour picker, which starts on the current colour, or on black
 * or white for those two keys. The picked colour comes back through onActivityResult. It waits
 * until both the brand kit's content list and its colour list are loaded. Then it either patches
 * the colour asset already linked to the edited key or creates a new one. Shared state such as
 * editedKey, brandKitContext and progressView comes from PlaceholderAssetSetup.
 */
package com.dorderio.app.fragments.tour

import android.app.Activity
import android.content.Intent
import android.graphics.Color
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import com.dorderio.app.model.BrandKitColor
import com.dorderio.app.DialogScreen
import com.dorderio.app.activity.main.ColorPickerActivity
import com.dorderio.app.fragments.library.BrandKitAssetType
import com.dorderio.app.model.getColors
import com.dorderio.app.model.getContent
import com.dorderio.app.network.FirestarterK
import com.dorderio.app.network.MethodType
import com.dorderio.app.utilities.tintDrawable as applyColor
import com.dorderio.app.utilities.toBgrInt
import com.dorderio.app.utilities.toRequestBody
import com.dorderio.core.util.setProgressVisibility
import com.dorderio.flyers.R
import helpers.hideKeyboard
import org.jetbrains.anko.intentFor
import helpers.hostActivity as activityContext

/**
 * Each pair ties a placeholder key to the view id of its row; that key is what onClick and
 * setValue receive.
 */
class SetupPlaceholdersColors : PlaceholderAssetSetup<BrandKitColor>(
    null,
    "colour_primary" to R.id.bPrimary,
    "colour_secondary" to R.id.bSecondary,
    "colour_tertiary" to R.id.bTertiary,
    "colour_quaternary" to R.id.bQuaternary,
    "colour_black" to R.id.bBlack,
    "colour_white" to R.id.bWhite
) {
    override val screen = DialogScreen.SETUP_PLACEHOLDERS_COLORS

    override val layoutId = R.layout.dialog_setup_placeholders_colors

    override fun getValue(asset: BrandKitColor) = asset.hexCode

    /**
     * Opens the picker with the "no colour" option turned off and the brand kit context passed as
     * its ordinal. The starting colour is the asset's colour, or the black or white default, or
     * null for other keys that have no asset. Request code 9103 is the one onActivityResult
     * checks.
     */
    override fun ViewGroup.onClick(key: String, asset: BrandKitColor?) {
        this@SetupPlaceholdersColors.startActivityForResult(getLifecycleActivity()?.intentFor<ColorPickerActivity>(
            "argDisableNoColorOption" to true,
            "argBrandKitContext" to brandKitContext.ordinal,
            "item" to (asset?.color ?: when (key) {
                "colour_black" -> Color.BLACK
                "colour_white" -> Color.WHITE
                else -> null
            })
        ), 9103)
    }

    /**
     * Depends on child order in the row: child 1 shows the hex text and child 2 shows the swatch.
     * With no asset, the black and white keys show their defaults, and other keys show no text and
     * the stroked circle.
     */
    override fun ViewGroup.setValue(key: String, asset: BrandKitColor?) {
        (getChildAt(1) as? TextView)?.let {
            it.text = asset?.hexCode ?: when (key) {
                "colour_black" -> "#000000"
                "colour_white" -> "#FFFFFF"
                else -> null
            }
        }

        (getChildAt(2) as? ImageView)?.let { iv ->
            val color = asset?.color ?: when (key) {
                "colour_black" -> Color.BLACK
                "colour_white" -> Color.WHITE
                else -> null
            }

            if (color != null) {
                iv.drawable?.applyColor(color, iv.activityContext)
            } else {
                iv.setImageResource(R.drawable.solid_circle_stroked)
            }
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        if (requestCode == 9103) {
            hideKeyboard()

            if (resultCode == Activity.RESULT_OK) {
                val key = editedKey
                // Missing data or a missing extra reads as 0, and a colour of 0 is later treated
                // as nothing picked.
                val color = data?.getIntExtra("item", 0) ?: 0
                // These local flags are captured by checkCompletion and by the loader callbacks
                // below, which set them when their loads finish.
                var contentLoaded = getContent(brandKitContext) != null
                var colorsLoaded = getColors(brandKitContext) != null
                var error = false

                // Applies the picked colour once both content and colours of the brand kit are loaded
                fun checkCompletion() {
                    // May be called directly and from each loader callback; it does nothing until
                    // both flags are true, so whichever call comes last does the work.
                    if (contentLoaded && colorsLoaded) {
                        // A failed load from either list sets error; the error is shown once,
                        // after both loads have reported.
                        if (error) {
                            progressView?.setProgressVisibility(View.GONE)
                            showLoadError()
                        } else {
                            // Finds the content entry for the key, then the colour asset it points
                            // to by id; either may be missing.
                            val content = brandKitContext.contentFor(key)
                            val asset = if (content != null) {
                                getColors(brandKitContext)!!.firstOrNull { it.id == content.assetId }
                            } else {
                                null
                            }
                            // Built before the null check, but used only in the branch where asset
                            // is non-null.
                            val apiPath = "${BrandKitAssetType.COLOR.getEndpoint(brandKitContext.scope())}/${asset?.id}"

                            if (asset != null && color != 0) {
                                // The PATCH sends a clone, so the cached asset keeps its old
                                // colour unless the server returns a result.
                                val clone = asset.clone()
                                clone.updateBgr(color.toBgrInt())

                                progressView?.setProgressVisibility(View.VISIBLE)
                                FirestarterK<Any>(
                                    getLifecycleActivity(),
                                    apiPath,
                                    clone.toJson().toRequestBody(),
                                    brandKitContext.apiUrl(),
                                    methodType = MethodType.PATCH
                                ) { contentResponse ->
                                    progressView?.setProgressVisibility(View.GONE)

                                    if (contentResponse.result != null) {
                                        // Copies the accepted value into the cached asset before
                                        // the base class is told it was saved.
                                        asset.updateBgr(clone.bgrValue)

                                        onAssetSaved(asset, key)
                                    } else {
                                        showLoadError()
                                    }
                                }
                            } else if (color != 0) {
                                progressView?.setProgressVisibility(View.GONE)
                                // No linked asset exists, so a new one is built from the picked
                                // colour and handed to createAsset.
                                createAsset(BrandKitColor().apply { updateBgr(color.toBgrInt()) }, key)
                            } else {
                                progressView?.setProgressVisibility(View.GONE)
                            }
                        }
                    }
                }

                // If both lists are already cached, the colour is applied at once without a
                // progress view.
                if (contentLoaded && colorsLoaded) {
                    checkCompletion()
                } else {
                    progressView?.setProgressVisibility(View.VISIBLE)
                }

                // Each loader sets its flag even when it fails, so checkCompletion can still
                // finish and report the error.
                if (!contentLoaded) {
                    brandKitContext.loadAssets(BrandKitAssetType.CONTENT, getLifecycleActivity()) { success ->
                        if (!success)
                            error = true

                        contentLoaded = true
                        checkCompletion()
                    }
                }

                if (!colorsLoaded) {
                    brandKitContext.loadAssets(BrandKitAssetType.COLOR, getLifecycleActivity()) { success ->
                        if (!success)
                            error = true

                        colorsLoaded = true
                        checkCompletion()
                    }
                }
            }
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

}
