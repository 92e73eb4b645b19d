package setup

import com.dorderio.app.DialogScreen
import com.dorderio.app.activity.MediaPickingFlow
import com.dorderio.app.fragments.library.BrandKitAssetType
import com.dorderio.flyers.R

/**
 * The brand kit setup step of the kit's images (the brand kit library's button): each slot
 * is a placeholder content of the kit, filled with a picture the user picks.
 */
class SetupPlaceholdersImages : SetupPlaceholdersMedia(
    arrayOf("image_primary" to R.id.bPrimary, "image_secondary" to R.id.bSecondary, "image_tertiary" to R.id.bTertiary, "image_quaternary" to R.id.bQuaternary)
) {
    override val screen = DialogScreen.SETUP_PLACEHOLDERS_IMAGES

    override val assetType: BrandKitAssetType
        get() = BrandKitAssetType.IMAGE

    override val mediaPickingFlow: MediaPickingFlow
        get() = MediaPickingFlow.LIBRARY_IMAGE
}
