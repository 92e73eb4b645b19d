package setup

import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.ProgressBar
import com.dorderio.app.activity.MediaPickingFlow
import com.dorderio.app.fragments.library.BrandKitAssetType
import com.dorderio.app.fragments.tour.PlaceholderImageAssetSetup
import com.dorderio.app.model.BrandKitElement
import com.dorderio.app.model.Media
import com.dorderio.flyers.R
import com.squareup.picasso.Picasso

/**
 * A brand kit setup step for pictures (logos, icons, images, backgrounds): the slots of the
 * kit's placeholder contents ([slots], content key to slot view), each showing its picture. A tap
 * picks a picture with the photo picker (picking flow [mediaPickingFlow]); once it is uploaded it
 * becomes a brand kit asset of [assetType] and the slot's content. Slots of the layout this step
 * doesn't use stay hidden.
 */
abstract class SetupPlaceholdersMedia(
    /** The kit's content keys of this step, each with its slot of the layout */
    private val slots: Array<Pair<String, Int>>
) : PlaceholderImageAssetSetup<BrandKitElement>(null, *slots) {

    /** The kind of brand kit asset the pictures become */
    abstract val assetType: BrandKitAssetType

    override val layoutId: Int
        get() = R.layout.dialog_setup_placeholders_media

    override val progressView2: View?
        get() = view?.findViewById(R.id.flUploadProgress)

    override val progressBar: ProgressBar?
        get() = view?.findViewById(R.id.progressBar)

    override fun getValueText(asset: BrandKitElement): String? = asset.url

    /** Shows the picture of [asset] in its slot, or an empty slot */
    override fun applyAsset(viewGroup: ViewGroup, contentKey: String, asset: BrandKitElement?) {
        val image = viewGroup.getChildAt(0) as? ImageView ?: return
        val url = asset?.thumbUrl
        if (url.isNullOrEmpty())
            image.setImageResource(R.drawable.ic_add_24dp)
        else
            Picasso.get().load(url).fit().centerInside().into(image)
    }

    /** A tapped slot picks its picture */
    override fun onAssetSelected(viewGroup: ViewGroup, contentKey: String, asset: BrandKitElement?) =
        onItemClick(viewGroup, contentKey, asset)

    /** The picture uploaded becomes an asset of the kit and the content of the slot tapped */
    override fun handleUploadedMedia(media: Media) {
        val url = media.url ?: return
        val element = BrandKitElement(assetType.toString()).apply { source = url }
        addAsset(element, editedKey)
    }

    override fun onCreateView(savedInstanceState: Bundle?) {
        super.onCreateView(savedInstanceState)
        val used = slots.map { it.second }.toSet()
        for (id in ALL_SLOTS)
            if (id !in used)
                view?.findViewById<View>(id)?.visibility = View.GONE
    }

    companion object {
        /** The slots of the layout */
        val ALL_SLOTS = intArrayOf(R.id.bPrimary, R.id.bSecondary, R.id.bTertiary, R.id.bQuaternary)
    }
}
