package setup

import com.dorderio.app.DialogScreen
import com.dorderio.app.activity.MediaPickingFlow
import com.dorderio.app.fragments.library.BrandKitAssetType
import com.dorderio.flyers.R

/**
 * The brand kit setup step of the kit's logos (the logotype and the logomark) (the brand kit library's button): each slot
 * is a placeholder content of the kit, filled with a picture the user picks.
 */
class SetupPlaceholdersLogos : SetupPlaceholdersMedia(
    arrayOf("logo_logotype" to R.id.bPrimary, "logo_logomark" to R.id.bSecondary)
) {
    override val screen = DialogScreen.SETUP_PLACEHOLDERS_LOGOS

    override val assetType: BrandKitAssetType
        get() = BrandKitAssetType.LOGO

    override val mediaPickingFlow: MediaPickingFlow
        get() = MediaPickingFlow.LIBRARY_LOGO
}
