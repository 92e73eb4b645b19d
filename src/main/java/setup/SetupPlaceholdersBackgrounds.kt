package setup

import com.dorderio.app.DialogScreen
import com.dorderio.app.activity.MediaPickingFlow
import com.dorderio.app.fragments.library.BrandKitAssetType
import com.dorderio.flyers.R

/**
 * The brand kit setup step of the kit's backgrounds (the brand kit library's button): each slot
 * is a placeholder content of the kit, filled with a picture the user picks.
 */
class SetupPlaceholdersBackgrounds : SetupPlaceholdersMedia(
    arrayOf("background_primary" to R.id.bPrimary, "background_secondary" to R.id.bSecondary)
) {
    override val screen = DialogScreen.SETUP_PLACEHOLDERS_BACKGROUNDS

    override val assetType: BrandKitAssetType
        get() = BrandKitAssetType.IMAGE

    override val mediaPickingFlow: MediaPickingFlow
        get() = MediaPickingFlow.LIBRARY_BACKGROUND
}
