package setup

import com.dorderio.app.DialogScreen
import com.dorderio.app.activity.MediaPickingFlow
import com.dorderio.app.fragments.library.BrandKitAssetType
import com.dorderio.flyers.R

/**
 * The brand kit setup step of the kit's icons (the brand kit library's button): each slot
 * is a placeholder content of the kit, filled with a picture the user picks.
 */
class SetupPlaceholdersIcons : SetupPlaceholdersMedia(
    arrayOf("icon_primary" to R.id.bPrimary, "icon_secondary" to R.id.bSecondary, "icon_tertiary" to R.id.bTertiary, "icon_quaternary" to R.id.bQuaternary)
) {
    override val screen = DialogScreen.SETUP_PLACEHOLDERS_ICONS

    override val assetType: BrandKitAssetType
        get() = BrandKitAssetType.ICON

    override val mediaPickingFlow: MediaPickingFlow
        get() = MediaPickingFlow.LIBRARY_ICON
}
