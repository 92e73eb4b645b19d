/*
 * Shows one group of a template's placeholders (text, color, or image-like assets such as logo and
 * icon) in a grid, lets the user fill each one, and stores the results on the TemplatePlaceholder
 * items. A color placeholder opens the color picker through startActivityForResult. Image-like
 * placeholders open the photo picker, and brand-only text fields open the brand kit text screen;
 * both use plain startActivity, and their results come back as bus events in onEventMainThread.
 * Those events are keyed by instanceKey, INDEX_SEPARATOR and the item position. Results that
 * arrive before the items are loaded are parked and replayed in setItems, and justCreatedUrls
 * marks freshly created media so that failed loads are retried instead of cleared. validate sets a
 * flag that the view holders read to mark empty or overflowing placeholders, then scrolls to the
 * first one.
 */
package com.dorderio.app.fragments.create

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Intent
import android.content.res.ColorStateList
import android.os.Bundle
import android.text.InputType
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.res.ResourcesCompat
import androidx.core.os.bundleOf
import com.dorderio.app.Screen
import com.dorderio.app.activity.MediaPickingFlow
import com.dorderio.app.activity.PhotoPickerActivity
import com.dorderio.app.activity.main.ColorPickerActivity
import com.dorderio.app.fragments.library.BrandKitContext
import com.dorderio.app.model.BrandKitElement
import com.dorderio.app.model.Cache
import com.dorderio.app.model.Event
import com.dorderio.app.model.BrandKitText as LicensedAsset
import com.dorderio.app.model.Media
import com.dorderio.app.model.TemplateAssetType
import com.dorderio.app.model.TemplatePlaceholder
import com.dorderio.app.model.TemplatePlaceholdersGroupType
import com.dorderio.app.network.EditorUploader
import com.dorderio.app.utilities.isAiLogoEnabled
import com.dorderio.app.utilities.pingClear
import com.dorderio.app.utilities.pingOrCached
import com.dorderio.app.utilities.urlToThumb as thumbUrlFor
import com.dorderio.app.utilities.thumbnailSize
import com.dorderio.app.utilities.tintDrawable as tintBackground
import com.dorderio.app.utilities.toColorInt
import resources.toHexColor
import com.dorderio.core.activity.ContainerActivity
import helpers.findActivity as activityContext
import resources.backgroundColor
import resources.surfaceColor as cardBackgroundColor
import resources.color as colorOf
import resources.dimen
import resources.dp
import resources.dp as dpSize
import resources.getString as formatString
import resources.primaryColor
import com.dorderio.core.base.recycler.CoordinatedGridLayoutManager
import com.dorderio.core.base.recycler.Recycler
import resources.getString as resString
import com.dorderio.core.base.runDelayed as runLater
import resources.secondaryColor
import com.dorderio.core.base.strokeColor
import com.dorderio.core.fragment.RecyclerScreenFragment
import extensions.args
import intents.createIntent
import com.dorderio.core.util.hostHashCode
import com.dorderio.core.util.isUrl
import com.dorderio.core.util.resetError
import com.dorderio.core.util.resizeTo
import ui.setBackgroundTint
import views.setPaddingBottom as setBottomPadding
import com.dorderio.core.util.setEditable
import ui.tint as setImageTint
import com.dorderio.core.util.setTextChangeListener
import com.dorderio.core.util.toIntegerOrNull
import com.dorderio.core.util.toPaidUrl
import extensions.isAlive as wasAdded
import com.dorderio.flyers.R
import com.google.android.material.shape.CornerFamily
import com.google.android.material.shape.MaterialShapeDrawable
import com.google.android.material.shape.ShapeAppearanceModel
import com.google.android.material.textfield.TextInputLayout
import com.squareup.picasso.RequestCreator
import edge.TooltipEdgeTreatment
import org.json.JSONArray
import java.io.File
import java.net.URL
import java.util.Collections
import java.util.concurrent.ConcurrentHashMap

/**
 * Implements TextOverflowChecker through hasOverflowingText, hasEmptyPlaceholders and validate;
 * the list items are the placeholders the host returns for this fragment's dataKey.
 */
class TemplatePlaceholderFiller : RecyclerScreenFragment<TemplatePlaceholder>(), TextOverflowChecker {
    companion object {
        /** Separates the instance key from the placeholder position in item keys. */
        const val INDEX_SEPARATOR = "###"
        /**
         * Saved only when selectedPosition is non-null; onCreate reads it with a default of -1 and
         * maps any negative value back to null.
         */
        const val SELECTED_POSITION_KEY = "SELECTED_POSITION"
        /**
         * Stored as an integer list built from tooltipPositions and added back to that set in
         * onCreate.
         */
        const val POSITIONS_SHOWING_TOOLTIP_KEY = "POSITIONS_SHOWING_TOOLTIP"
    }

    private var mediaCache: Map<String, Collection<String>>? = null
    /**
     * A cmdMediaSelected event that arrived while items was empty; setItems replays it once and
     * clears it, and a later event overwrites an earlier one.
     */
    private var pendingEvent: Event? = null
    /**
     * Position of the color placeholder whose picker is open, recorded before launching so
     * onActivityResult knows which item the returned color belongs to; it survives recreation
     * through SELECTED_POSITION_KEY.
     */
    private var selectedPosition: Int? = null
    /**
     * Read from argCompanyLogo; when it is null or blank and the AI logo feature is on, the logo
     * group switches to the AI logo view type.
     */
    private var companyLogo: String? = null

    /**
     * Example: feature enabled and companyLogo "" gives true; feature enabled and a non-blank logo
     * gives false.
     */
    private val shouldShowAiLogo: Boolean
        get() = isAiLogoEnabled && companyLogo.isNullOrBlank()

    /**
     * Color returned by the picker while items was empty; setItems applies it to selectedPosition
     * and clears it.
     */
    private var pendingColor: Int? = null
    /**
     * Set once by validate and not reset here; holders read it to show the empty background or the
     * warning state on placeholders that have no value.
     */
    private var validated = false

    override val screen = Screen.TEMPLATE_PLACEHOLDER_FILLER
    /**
     * Replaced in onCreate by the enum entry whose ordinal is argElementType.
     */
    private var elementType = TemplatePlaceholdersGroupType.TEXT
    /**
     * These three ids and workspaceId form part of instanceKey, so fragments for different
     * campaigns, templates or workspaces produce different event keys.
     */
    private var campaignId = -1L
    private var templateId = -1L
    private var workspaceId = ""
    /**
     * URLs of media uploaded or created in this session. A failed load of one of these is retried
     * after a ping instead of clearing the item. The set is backed by a ConcurrentHashMap, so adds
     * and removes from callbacks need no extra locking.
     */
    internal val justCreatedUrls: MutableSet<String> = Collections.newSetFromMap(ConcurrentHashMap<String, Boolean>())
    /**
     * Positions whose tooltip is open; bind reads this set, so the open state survives view
     * recycling and is saved in onSaveInstanceState.
     */
    private val tooltipPositions: MutableSet<Int> = LinkedHashSet()

    /**
     * Asset types handled by the photo picker; getTargetMediaIndices uses this list to find
     * unfilled slots.
     */
    private val imageAssetTypes = arrayListOf(
        TemplateAssetType.IMAGE,
        TemplateAssetType.LOGO,
        TemplateAssetType.ICON
    )

    override val recyclerViewLayoutResourceId = R.layout.fragment_static_list

    override val allowInsetRecyclerView = false

    override fun acceptsDataKey(dataKey: String): Boolean = false
    override fun clearData() {}

    /**
     * Columns by device and orientation. Example: phone portrait gives 2, phone landscape 3, small
     * tablet portrait 3, small tablet landscape 5, large tablet portrait 4, large tablet landscape
     * 6.
     */
    override val spanCount: Int get() =
        if (isLargeTablet && isLandscape) 6
        else if (isLargeTablet) 4
        else if (isTablet && isLandscape) 5
        else if (!isTablet && !isLandscape) 2
        else 3

    /**
     * View types are TemplateAssetType ordinals; any other value, including the -3 from
     * getItemViewType, gets the image holder.
     */
    override fun createViewHolderFor(v: View, viewType: Int): ViewHolder =
        when (viewType) {
            TemplateAssetType.SECTION.ordinal -> SectionDividerViewHolder(v)
            TemplateAssetType.TEXT.ordinal -> TextPlaceholderViewHolder(v)
            TemplateAssetType.COLOR.ordinal -> ColorPlaceholderViewHolder(v)
            else -> ImagePlaceholderViewHolder(v)
        }

    /**
     * Acts only for the logo group. The else belongs to the inner if, so cmdAiLogoHidden is sent
     * whenever the page is hidden or the AI logo should not show. Both events carry the pager
     * adapter's hash as id.
     */
    override fun onVisibilityChanged(isVisibleToUser: Boolean) {
        super.onVisibilityChanged(isVisibleToUser)

        if (elementType == TemplatePlaceholdersGroupType.LOGO)
            if (isVisibleToUser && shouldShowAiLogo)
                Event("cmdAiImageRequested", id = pagerAdapter?.hashCode() ?: 0).send()
            else
                Event("cmdAiLogoHidden", id = pagerAdapter?.hashCode() ?: 0).send()
    }

    /**
     * Empty when pagerAdapter is not a TextOverflowHost.
     */
    override val placeholders: List<TemplatePlaceholder> get() = host?.placeholdersFor(dataKey) ?: emptyList()

    val host: TextOverflowHost?
        get() = pagerAdapter as? TextOverflowHost

    /**
     * Positions of image, logo or icon placeholders that have neither a value nor a thumbnail.
     * Example: [SECTION, empty IMAGE, TEXT, filled LOGO] gives [1]. The array is passed to the
     * photo picker as argTargetMediaIndices.
     */
    fun getTargetMediaIndices(): IntArray =
        items.mapIndexed { index, item ->
            index.takeIf {
                item.asset.type in imageAssetTypes && item.value == null && item.thumbUrl == null
            }
        }.filterNotNull().toIntArray()

    /**
     * Stores the color as the string from toHexColor and rebinds the row; a position outside items
     * is ignored.
     */
    fun setPlaceholderColor(position: Int, color: Int) {
        items.getOrNull(position)?.let {
            it.value = color.toHexColor().toString()
            notifyItemChanged(position)
        }
    }

    /**
     * While a position's tooltip is open, a tap only closes it and rebinds the row. Image-like
     * types open the media picker with AI allowed; text and section types do nothing here.
     */
    override fun onPlaceholderClick(v: View, position: Int) {
        val item = items[position]
        if (tooltipPositions.contains(position)) {
            tooltipPositions.remove(position)
            notifyItemChanged(position)
            return
        }

        when (item.asset.type) {
            TemplateAssetType.IMAGE, TemplateAssetType.LOGO, TemplateAssetType.ICON -> pickMedia(position, item, true)
            TemplateAssetType.COLOR -> {
                selectedPosition = position

                val extras = arrayOf(
                    "argDisableNoColorOption" to true,
                    "argAutomationFlow" to true,
                    "argBrandAssetsOnly" to item.asset.brandAssetsOnly
                )
                // Returns without launching anything when the fragment has no activity.
                val intent = activity?.let { createIntent(it, ColorPickerActivity::class.java, *extras) } ?: return

                val folderList = item.asset.folders
                // Folders are sent as a JSON array string, and only when the list is non-null and
                // non-empty.
                if (!folderList.isNullOrEmpty()) {
                    val folders = JSONArray()
                    for (folder in folderList)
                        folders.put(folder)
                    intent.putExtra("argFolders", folders.toString())
                }

                // This request code is matched in onActivityResult.
                startActivityForResult(intent, 9103)
            }
            else -> {}
        }
    }

    /**
     * Picks the picking flow from the asset type. The "item" extra carries instanceKey,
     * INDEX_SEPARATOR and the position; for example, position 3 gives "<instanceKey>###3". Result
     * events carry that key back, and onEventMainThread uses it to filter events and locate the
     * item.
     */
    fun pickMedia(position: Int, item: TemplatePlaceholder, showAi: Boolean) {
        val mediaFlow = when (item.asset.type) {
            TemplateAssetType.LOGO -> MediaPickingFlow.LIBRARY_LOGO
            TemplateAssetType.ICON -> MediaPickingFlow.LIBRARY_ICON
            else -> MediaPickingFlow.LIBRARY_IMAGE
        }
        val extras = arrayOf(
            "argMediaPickingFlow" to mediaFlow.name,
            "argOnboardingWorkspaceForCustomization" to host?.workspaceForCustomization(),
            "argAutomationFlow" to true,
            "argBrandAssetsOnly" to item.asset.brandAssetsOnly,
            "item" to "$instanceKey$INDEX_SEPARATOR$position",
            "showAi" to showAi,
            "argTargetMediaIndices" to getTargetMediaIndices()
        )
        val intent = activity?.let { createIntent(it, PhotoPickerActivity::class.java, *extras) } ?: return

        // Forwarded only when this fragment's own arguments contain it.
        if (arguments?.containsKey("argMlsImages") == true)
            intent.putExtra("argMlsImages", requireArguments().getString("argMlsImages"))

        val folderList = item.asset.folders
        if (!folderList.isNullOrEmpty()) {
            val folders = JSONArray()
            for (folder in folderList)
                folders.put(folder)
            intent.putExtra("argFolders", folders.toString())
        }

        // Started without a request code; the picked media returns through bus events rather than
        // onActivityResult.
        startActivity(intent)
    }

    /**
     * Does nothing for the AI logo picking flow. In the logo group with the AI logo feature on, it
     * sends cmdAiLogoManualUpdate instead of rebinding the row; every other case just rebinds the
     * position.
     */
    fun updateInLogoAiUploadScreenOrNotifyItemChanged(position: Int, mediaPickingFlow: MediaPickingFlow?, item: TemplatePlaceholder) {
        if (mediaPickingFlow == MediaPickingFlow.AUTOMATION_AI_LOGO)
            return

        if (elementType == TemplatePlaceholdersGroupType.LOGO && isAiLogoEnabled) {
            val originalUrl = item.value
            // Kept only when the thumbnail is a URL; a local file path counts as no thumbnail
            // here.
            val thumbUrl = item.thumbUrl?.takeIf { it.isUrl }

            // If either URL was just created, the event waits until the URL is pinged. Both
            // callbacks send it only when the item still holds the captured value and thumbnail,
            // so a ping for content that has since been replaced stays silent.
            if ((thumbUrl != null && thumbUrl in justCreatedUrls) || (originalUrl != null && originalUrl in justCreatedUrls)) {
                // The non-null assertion holds because the condition above guarantees that at
                // least one of the two URLs is non-null.
                pingOrCached(thumbUrl ?: originalUrl!!, this,
                    success = {
                        if (item.value == originalUrl && item.thumbUrl == thumbUrl)
                            Event("cmdAiLogoManualUpdate", objectType = item).send()
                    },
                    failure = {
                        if (item.value == originalUrl && item.thumbUrl == thumbUrl)
                            Event("cmdAiLogoManualUpdate", objectType = item).send()
                    })
                return
            }

            // When neither URL is fresh, the update is sent at once with the pager adapter's hash
            // as id.
            Event("cmdAiLogoManualUpdate", id = pagerAdapter?.hashCode() ?: 0, objectType = item).send()
        } else {
            notifyItemChanged(position)
        }
    }

    /**
     * Parked results are replayed only once a non-empty list is set. The color is applied before
     * the media event, and both are cleared so each is applied once.
     */
    override fun setItems(items: Collection<TemplatePlaceholder>?) {
        super.setItems(items)

        if (items.isNullOrEmpty())
            return

        pendingColor?.let { color -> selectedPosition?.let { setPlaceholderColor(it, color) } }
        pendingEvent?.let(::onMediaSelected)
        pendingColor = null
        pendingEvent = null
    }

    override fun getItemLayoutRes(viewType: Int): Int = when (viewType) {
        TemplateAssetType.SECTION.ordinal -> R.layout.item_template_placeholder_section
        TemplateAssetType.TEXT.ordinal -> R.layout.item_template_placeholder_text
        TemplateAssetType.COLOR.ordinal -> R.layout.item_template_placeholder_color
        else -> R.layout.item_template_placeholder_image
    }

    override fun setupLayoutManager() {
        // The span index cache is turned off, so span indexes are looked up fresh each time. The
        // lookup is kept both on the layout manager and in the spanSizeLookup property.
        val lm = CoordinatedGridLayoutManager(this)
        val lookup = PlaceholderSpanLookup(this)
        lookup.isSpanIndexCacheEnabled = false
        lm.spanSizeLookup = lookup
        spanSizeLookup = lookup
        layoutManager = lm
    }

    override fun onViewCreated(savedInstanceState: Bundle?) {
        super.onViewCreated(savedInstanceState)
        recyclerView.setBottomPadding(dimen(R.dimen.automation_vertical_padding))

        // Loaded after the view exists; the result is kept in mediaCache.
        mediaCache = Cache.mediaCache()
    }

    /**
     * In the logo group with the AI logo showing, every position reports -3. That value falls to
     * the else branches of getItemLayoutRes and createViewHolderFor, so those rows use the image
     * layout and holder.
     */
    override fun getItemViewType(position: Int): Int =
        if (elementType == TemplatePlaceholdersGroupType.LOGO && shouldShowAiLogo)
            -3
        else
            items[position].asset.type.ordinal

    /**
     * Example: campaign 5, template 7, workspace "w" and dataKey "logos" give "<super
     * key>_5_7_w_logos". Event keys start with this value.
     */
    override val instanceKey: String
        get() = "${super.instanceKey}_${campaignId}_${templateId}_${workspaceId}_$dataKey"

    /**
     * Acts only on the color request code with RESULT_OK. Without a selectedPosition the result is
     * dropped. The color comes from the "item" extra, defaulting to 0, and is parked in
     * pendingColor if items are not loaded yet.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        if (requestCode == 9103 && resultCode == Activity.RESULT_OK) {
            val position = selectedPosition ?: return
            val color = data?.getIntExtra("item", 0) ?: 0
            if (items.isNotEmpty())
                setPlaceholderColor(position, color)
            else
                pendingColor = color
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // -1 is used as "not saved", so a missing key or a negative stored value leaves
        // selectedPosition null.
        selectedPosition = savedInstanceState?.getInt(SELECTED_POSITION_KEY, -1)?.takeIf { it >= 0 }

        savedInstanceState?.getIntegerArrayList(POSITIONS_SHOWING_TOOLTIP_KEY)?.let(tooltipPositions::addAll)

        // Indexes the enum by the ordinal argument, so an out-of-range value throws here.
        elementType = TemplatePlaceholdersGroupType.values()[args.getInt("argElementType")]
        campaignId = requireArguments().getLong("argCampaignId", campaignId)
        templateId = requireArguments().getLong("argTemplateId", templateId)

        // A missing argument keeps the empty default for workspaceId.
        workspaceId = requireArguments().getString("argOnboardingWorkspaceForCustomization") ?: workspaceId
        companyLogo = requireArguments().getString("argCompanyLogo")
    }

    /**
     * Each command checks that the event key belongs to this fragment. Keyed commands compare the
     * part before INDEX_SEPARATOR; cmdMediaRequested and cmdMediaCleared compare the whole text
     * with instanceKey.
     */
    fun onEventMainThread(event: Event) {
        when (event.command) {
            "cmdMediaListSelected" -> {
                // substringBefore returns the whole string when the separator is absent, so a bare
                // instanceKey also passes this check.
                if (event.text?.substringBefore(INDEX_SEPARATOR) != instanceKey)
                    return

                // Sends cmdPhotoUploadCancel with the incoming key before handling the selection.
                Event("cmdPhotoUploadCancel", event.text).send()

                if (event.objectType !is List<*>)
                    return
                @Suppress("UNCHECKED_CAST")
                for ((position, media) in event.objectType as List<Pair<Int, Media?>>)
                    media?.let {
                        event.text?.let { key ->
                            onMediaSelected(
                                Event(
                                    "cmdMediaSelected", key.replaceAfter(INDEX_SEPARATOR, position.toString()),
                                    media = it, pickingFlow = event.pickingFlow
                                )
                            )
                        }
                    }
            }

            "cmdMediaSelected" -> {
                if (event.text?.substringBefore(INDEX_SEPARATOR) != instanceKey)
                    return

                Event("cmdPhotoUploadCancel", event.text).send()

                // Handled now if items exist, otherwise parked for setItems.
                if (items.isNotEmpty())
                    onMediaSelected(event)
                else
                    pendingEvent = event
            }
            "cmdMediaRequested" -> {
                if (event.text == instanceKey) {
                    // Targets the first logo placeholder. showAi is true unless the flag is
                    // explicitly false, so a null flag allows AI.
                    val position = items.indexOfFirst { it.asset.type == TemplateAssetType.LOGO }
                    if (position > -1)
                        pickMedia(position, items[position], event.flag != false)
                }
            }
            "cmdMediaCleared" -> {
                if (event.text == instanceKey)
                    // Clears the first logo placeholder, if any.
                    items.find { it.asset.type == TemplateAssetType.LOGO }?.clear()
            }
            "cmdPhotoUploaded" -> {
                if (event.text?.substringBefore(INDEX_SEPARATOR) != instanceKey)
                    return

                val media = event.media!!
                val key = event.text!!
                // The position comes from the key suffix. A missing or non-numeric suffix falls
                // back to the first logo item only in the AI-enabled logo group; otherwise the
                // event is ignored. A fallback of -1 is then rejected by getOrNull.
                val position = key.substringAfter(INDEX_SEPARATOR, "").toIntegerOrNull()
                    ?: if (elementType == TemplatePlaceholdersGroupType.LOGO && isAiLogoEnabled) {
                        items.indexOfFirst { it.asset.type == TemplateAssetType.LOGO }
                    } else {
                        return
                    }
                val item = items.getOrNull(position) ?: return

                // Copies the uploaded URLs and size onto the item before the update runs, so the
                // update sees the new content.
                item.value = media.url
                item.thumbUrl = media.thumbUrl
                item.originalSize = media.originalSize

                updateInLogoAiUploadScreenOrNotifyItemChanged(position, event.pickingFlow, item)

                val activity = activity ?: return
                // When versions are fetched, the item's current value and thumbnail are marked as
                // just created. On success in the AI-enabled logo group, for flows other than the
                // AI logo flow, the manual-update path runs a second time.
                item.fetchVersions(activity, justCreatedUrls) { success, _ ->
                    item.value?.let { justCreatedUrls += it }
                    item.thumbUrl?.let { justCreatedUrls += it }
                    if (success && event.pickingFlow != MediaPickingFlow.AUTOMATION_AI_LOGO
                        && elementType == TemplatePlaceholdersGroupType.LOGO && isAiLogoEnabled
                    )
                        updateInLogoAiUploadScreenOrNotifyItemChanged(position, event.pickingFlow, item)
                }
            }
            "cmdPhotoUploadCancelled" -> {
                if (event.text?.substringBefore(INDEX_SEPARATOR) != instanceKey)
                    return

                // The suffix is parsed with toInt, so this command expects the key to carry a
                // position.
                val position = event.text!!.substringAfter(INDEX_SEPARATOR).toInt()
                val item = items.getOrNull(position) ?: return

                item.clear()
                notifyItemChanged(position)
            }
            "cmdBrandKitElementSelected" -> {
                if (event.text?.substringBefore(INDEX_SEPARATOR) != instanceKey)
                    return

                val element = event.objectType as BrandKitElement
                // A LicensedAsset only contributes its text as the value. Every other element is
                // converted to media and replaces the item's content.
                if (element is LicensedAsset) {
                    val index = event.text!!.substringAfter(INDEX_SEPARATOR).toInt()
                    val item = items.getOrNull(index) ?: return
                    item.value = element.text
                    notifyItemChanged(index)
                } else {
                    val media = element.toMedia()

                    Event("cmdPhotoUploadCancel", event.text).send()

                    val index = event.text!!.substringAfter(INDEX_SEPARATOR).toInt()
                    val url = media.url
                    val thumbUrl = media.thumbUrl

                    val item = items.getOrNull(index) ?: return

                    // Cleared first so that no earlier fields remain alongside the new URL and
                    // thumbnail.
                    item.clear()
                    item.value = url
                    item.thumbUrl = thumbUrl

                    // The URLs are marked before the update call below, so that call finds them in
                    // justCreatedUrls and waits for a ping.
                    if (media.justCreated) {
                        url?.let { justCreatedUrls += it }
                        thumbUrl?.let { justCreatedUrls += it }
                    }

                    updateInLogoAiUploadScreenOrNotifyItemChanged(index, event.pickingFlow, item)
                }
            }
        }
    }

    /**
     * Finds the target index as in cmdPhotoUploaded. Paid media stores its paid URL and needs no
     * upload. Uploadable media shows its local file as the thumbnail, marks the item as uploading
     * and starts EditorUploader with the event key. Any other media goes straight to
     * cmdPhotoUploaded, the same path used when an upload finishes.
     */
    private fun onMediaSelected(event: Event) {
        val media: Media = event.media!!
        val key = event.text!!
        val index = key.substringAfter(INDEX_SEPARATOR, "").toIntegerOrNull() ?: run {
            if (elementType == TemplatePlaceholdersGroupType.LOGO && isAiLogoEnabled) {
                items.indexOfFirst { it.asset.type == TemplateAssetType.LOGO }
            } else {
                return
            }
        }
        val item = items.getOrNull(index) ?: return
        // Clears the old value and thumbnail so they do not mix with the new media.
        item.clear()
        if (media.paid)
            item.value = media.toPaidUrl()
        else
            item.thumbUrl = media.fileUrl
        if (media.paid) {
            updateInLogoAiUploadScreenOrNotifyItemChanged(index, event.pickingFlow, item)
        } else if (media.isUploadable) {
            item.uploading = true
            updateInLogoAiUploadScreenOrNotifyItemChanged(index, event.pickingFlow, item)

            activity?.let {
                EditorUploader(
                    it, listOf(media), EditorUploader.PhotoResizingLogic.Original, null, event.pickingFlow!!,
                    onBrandKitLogo = event.text
                ).upload()
            }
        } else {
            media.apply {
                // Example: url "a/logo.SVG" sets confirmedExtension to "svg" and, when no
                // thumbnail is present, sets thumbUrl to "a/logo.png", because the replacement
                // ignores case.
                if (url?.endsWith(".svg", ignoreCase = true) == true) {
                    confirmedExtension = "svg"
                    if (thumbUrl == null)
                        thumbUrl = url?.replace(".svg", ".png", ignoreCase = true)
                }
            }

            // Posted with this fragment's hostHashCode and the same key; onEventMainThread then
            // handles it as an uploaded photo.
            Event("cmdPhotoUploaded", event.text, hostHashCode, media = media, pickingFlow = event.pickingFlow).send()
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)

        if (selectedPosition != null)
            outState.putInt(SELECTED_POSITION_KEY, selectedPosition!!)

        // ArrayList keeps the LinkedHashSet's insertion order.
        outState.putIntegerArrayList(POSITIONS_SHOWING_TOOLTIP_KEY, ArrayList(tooltipPositions))
    }

    override fun refresh() {
        super.refresh()
    }

    /**
     * A missing value counts as length 0. Example: maxLength 20 and a 25-character value make this
     * true.
     */
    override fun hasOverflowingText(): Boolean =
        items.any {
            it.asset.type != TemplateAssetType.SECTION && it.asset.maxLength != null
                    && (it.value?.length ?: 0) > it.asset.maxLength!!
        }

    /**
     * Runs only on the first call. notifyDataSetChanged rebinds every holder with validated set,
     * and the scroll check is deferred to runLater instead of running within this call.
     */
    override fun validate() {
        if (!validated) {
            validated = true
            notifyDataSetChanged()
            runLater { validatePlaceholders() }
        }
    }

    private fun validatePlaceholders() {
        // isEmpty() != false is true both for an empty string and for a null value.
        val emptyItems = items.filter {
            it.asset.type != TemplateAssetType.SECTION &&
                    (it.value?.isEmpty() != false)
        }

        val invalidItems = items.filter {
            it.asset.type != TemplateAssetType.SECTION &&
                    it.asset.maxLength != null
                    && (it.value?.length ?: 0) > it.asset.maxLength!!
        }

        // Does nothing when everything is valid or the fragment is no longer added.
        if ((emptyItems.isEmpty() && invalidItems.isEmpty()) || !wasAdded)
            return

        // Only scroll when none of the offending placeholders is already on screen
        val shouldScroll = (toItemPosition(firstVisiblePosition)..toItemPosition(lastVisiblePosition))
            .any { items.getOrNull(it).let { item -> item != null && (item in emptyItems || item in invalidItems) } }
            .not()

        if (shouldScroll) {
            scrollToPosition(toAdapterPosition(items.indexOf(invalidItems.firstOrNull() ?: emptyItems.first())))
        }
    }

    /**
     * Section rows are skipped; a null value counts as empty.
     */
    override fun hasEmptyPlaceholders(): Boolean =
        items.filter { it.asset.type != TemplateAssetType.SECTION }.any { it.value?.isEmpty() != false }

    inner class SectionDividerViewHolder(v: View) : ViewHolder(v) {
        val sectionTitleView: TextView by lazy(LazyThreadSafetyMode.NONE) { itemView.findViewById<TextView>(R.id.tvSectionTitle) }

        override fun bind(position: Int, item: TemplatePlaceholder) {
            // Section rows only show the asset name.
            sectionTitleView.text = item.asset.name
        }
    }

    /**
     * Base holder for fillable rows. It handles the tooltip toggle and the pick button, whose icon
     * shows whether the slot is filled.
     */
    abstract inner class PlaceholderView(v: View) : ViewHolder(v) {
        val pickButton: ImageView? by lazy(LazyThreadSafetyMode.NONE) { itemView.findViewById<ImageView?>(R.id.bPick) }
        val tooltipButton: View by lazy(LazyThreadSafetyMode.NONE) { itemView.findViewById<View>(R.id.bOpenTooltip) }
        val closeTooltipView: View by lazy(LazyThreadSafetyMode.NONE) { itemView.findViewById<View>(R.id.ivCloseTooltip) }
        val tooltipView: View? by lazy(LazyThreadSafetyMode.NONE) { itemView.findViewById<View?>(R.id.ivTooltip) }
        val tooltipText: TextView by lazy(LazyThreadSafetyMode.NONE) { itemView.findViewById<TextView>(R.id.tvTooltip) }
        private val nameView: TextView? by lazy(LazyThreadSafetyMode.NONE) { itemView.findViewById<TextView?>(R.id.tvName) }

        init {
            // The toggle updates both the views and tooltipPositions, so the next bind shows the
            // same state.
            onClick(tooltipButton) { position ->
                if (position in tooltipPositions) {
                    setTooltipVisible(false)
                    tooltipPositions.remove(position)
                } else {
                    setTooltipVisible(true)
                    tooltipPositions.add(position)
                }
            }
            // Tapping an empty slot behaves like tapping the placeholder. On a filled slot it
            // clears the item, rebinds the row and sends cmdPhotoUploadCancel for that slot's key.
            pickButton?.let { button ->
                onClick(button) { position ->
                    val item = items[position]
                    if (item.value == null && item.thumbUrl == null) {
                        onPlaceholderClick(itemView, position)
                    } else {
                        item.clear()
                        notifyItemChanged(position)
                        Event("cmdPhotoUploadCancel", "$instanceKey$INDEX_SEPARATOR$position").send()
                    }
                }
            }
        }

        override fun bind(position: Int, item: TemplatePlaceholder) {
            nameView?.text = item.asset.name
            tooltipText.text = item.asset.tooltip

            // Applied on every bind, so a recycled holder does not keep another position's
            // tooltip.
            setTooltipVisible(position in tooltipPositions)

            // The tooltip button is hidden when the asset has no tooltip text.
            tooltipButton.visibility = if (item.asset.tooltip.isNullOrEmpty()) View.GONE else View.VISIBLE

            pickButton?.run {
                // An add icon on the primary color marks an empty slot; a close icon on the
                // secondary color marks a filled one.
                if (item.value == null && item.thumbUrl == null) {
                    setImageResource(R.drawable.ic_add_24dp)
                    setImageTint(primaryColor(this))
                    setBackgroundTint(backgroundColor(this))
                } else {
                    setImageResource(R.drawable.ic_close_24dp)
                    setImageTint(backgroundColor(this))
                    setBackgroundTint(secondaryColor(this))
                }
            }
        }

        /**
         * While the tooltip is open it takes the place of the pick button.
         */
        fun setTooltipVisible(visible: Boolean) {
            pickButton?.visibility = if (visible) View.GONE else View.VISIBLE
            closeTooltipView.visibility = if (visible) View.VISIBLE else View.GONE
            tooltipView?.visibility = if (visible) View.VISIBLE else View.GONE
            tooltipText.visibility = if (visible) View.VISIBLE else View.GONE
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    inner class TextPlaceholderViewHolder(v: View) : PlaceholderView(v) {
        val textInputLayout: TextInputLayout by lazy(LazyThreadSafetyMode.NONE) { itemView.findViewById<TextInputLayout>(R.id.tilText) }
        private val editText: EditText by lazy(LazyThreadSafetyMode.NONE) { itemView.findViewById<EditText>(R.id.etText) }
        val countText: TextView by lazy(LazyThreadSafetyMode.NONE) { itemView.findViewById<TextView>(R.id.tvCount) }
        /**
         * Read from the inflated layout when the holder is built, so bind can restore it after
         * narrowing short fields to one line.
         */
        private val maxLines = editText.maxLines

        init {
            // Bubble background for the tooltip text, with a tooltip edge treatment on its top
            // edge, rounded corners and a small elevation.
            val tooltipBackground = MaterialShapeDrawable(
                ShapeAppearanceModel.builder()
                    .setTopEdge(TooltipEdgeTreatment(8.dpSize, 30.dp.toInt()))
                    .setAllCorners(CornerFamily.ROUNDED, 12.dp.toInt().toFloat())
                    .build()
            )
            tooltipBackground.fillColor = ColorStateList.valueOf(cardBackgroundColor(tooltipText))
            tooltipBackground.elevation = 2.dp.toInt().toFloat()
            tooltipText.background = tooltipBackground

            // For brand-only fields, lifting a finger opens the brand kit text screen with this
            // slot's key; the chosen text returns as cmdBrandKitElementSelected. Returning true
            // consumes the touch, and performClick keeps the click reported. Editable fields
            // return false and behave normally.
            editText.setOnTouchListener { view, event ->
                if (event.action == MotionEvent.ACTION_UP) {
                    val position = boundPosition
                    val item = position?.let { items[it] }
                    if (item != null && item.asset.brandAssetsOnly) {
                        toolbarActivity?.let { activity ->
                            val folderList = item.asset.folders
                            // Folders are null when the asset has none.
                            val folders = if (folderList != null) {
                                val array = JSONArray()
                                for (folder in folderList) array.put(folder)
                                array.toString()
                            } else {
                                null
                            }
                            val intent = Screen.BRAND_KIT_TEXTS.newIntent()
                                .setClass(activity, ContainerActivity::class.java)
                                .putExtra("text", resString(R.string.choose_a_text))
                                .putExtra("item", bundleOf(
                                    "argBrandKitContext" to BrandKitContext.COMPANY_ASSETS.ordinal,
                                    "argAutomationFlow" to true,
                                    "argBrandAssetsOnly" to true,
                                    "item" to "$instanceKey$INDEX_SEPARATOR$position",
                                    "argFolders" to folders
                                ))

                            activity.startActivity(intent)
                        }

                        view.performClick()

                        true
                    } else {
                        false
                    }
                } else {
                    false
                }
            }

            // onChange refreshes the counter as the user types; onEdited writes the text back to
            // the item at the bound position.
            editText.setTextChangeListener(
                onChange = { s, _, _, _ ->
                    boundPosition?.let { items.getOrNull(it)?.let { item -> updateCounter(item, s) } }
                }, onEdited = { s ->
                    boundPosition?.let { items.getOrNull(it)?.value = s.toString() }
                }
            )
        }

        override fun bind(position: Int, item: TemplatePlaceholder) {
            super.bind(position, item)

            editText.setText(item.value)

            // Brand-only fields can't be typed into or long-pressed and show the custom end icon.
            editText.setEditable(!item.asset.brandAssetsOnly)
            editText.isLongClickable = !item.asset.brandAssetsOnly

            textInputLayout.endIconMode =
                if (item.asset.brandAssetsOnly) TextInputLayout.END_ICON_CUSTOM else TextInputLayout.END_ICON_NONE
            textInputLayout.hint = item.asset.name

            countText.visibility = if (item.asset.maxLength == null) View.INVISIBLE else View.VISIBLE

            // A null maxLength counts as 0. Example: maxLength 30 or null gives one line without
            // suggestions; 120 restores the layout's maxLines and adds the multi-line flag.
            val inputFlags = if ((item.asset.maxLength ?: 0) < 50) {
                editText.maxLines = 1
                InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS
            } else {
                editText.maxLines = maxLines
                InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS or InputType.TYPE_TEXT_FLAG_MULTI_LINE
            }
            editText.inputType = inputFlags or InputType.TYPE_CLASS_TEXT

            val maxLength = item.asset.maxLength
            // Single-line mode uses the same cut-off of 50 as the flags above.
            editText.setSingleLine(maxLength == null || maxLength < 50)

            updateCounter(item)
        }

        /**
         * Computes the state: error when the text exceeds maxLength, warning when validated and
         * empty, otherwise none. Example: maxLength 10 and 12 characters gives error. The layout's
         * tag holds the last state's string, so the styling below is reapplied only when the state
         * changes.
         */
        fun updateCounter(item: TemplatePlaceholder, value: CharSequence = item.value ?: "") {
            val maxLength = item.asset.maxLength
            if (maxLength != null)
                // The counter text comes from R.string.d1_of_d2 with all spaces removed; it is set
                // only when a limit exists.
                countText.text = formatString(R.string.d1_of_d2, value.length, maxLength).replace(" ", "")

            val textRes = if (maxLength != null && value.length > maxLength) R.string.error_state
            else if (validated && value.isEmpty()) R.string.warning_state
            else null

            val tag = textRes?.let { resString(it) }
            if (tag == textInputLayout.tag) return

            countText.setBackgroundResource(when (textRes) {
                R.string.error_state -> R.drawable.background_text_counter_invalid
                R.string.warning_state -> R.drawable.background_text_counter_empty
                else -> R.drawable.background_text_counter_valid
            })

            // Falls back to a plain color when no color state list is resolved.
            textInputLayout.setBoxStrokeColorStateList(
                ResourcesCompat.getColorStateList(textInputLayout.resources, when (textRes) {
                        R.string.error_state -> R.color.error_stroke_color
                        R.string.warning_state -> R.color.warning_stroke_color
                        else -> R.color.mtrl_outlined_stroke_color
                    }, activityContext(textInputLayout.context)?.theme
                ) ?: ColorStateList.valueOf(when (textRes) {
                        R.string.error_state -> colorOf(textInputLayout.context, R.color.error_pale)
                        R.string.warning_state -> colorOf(textInputLayout.context, R.color.warning)
                        else -> strokeColor(textInputLayout.context)
                    }
                )
            )

            if (tag == null)
                // Errors are reset only when the field returns to the normal state.
                editText.resetError(this@TemplatePlaceholderFiller, true)

            textInputLayout.tag = tag
        }
    }

    /**
     * Image-like slots. The URL is chosen in this order: the item's thumbnail, then the versioned
     * media's URL, then a /thumb/ form of the value.
     */
    inner class ImagePlaceholderViewHolder(v: View) : PlaceholderView(v) {
        internal val imageView: ImageView by lazy(LazyThreadSafetyMode.NONE) { itemView.findViewById<ImageView>(R.id.ivImage) }

        override fun bind(position: Int, item: TemplatePlaceholder) {
            super.bind(position, item)

            val versionedMedia = item.versionedMedia()
            val version = versionedMedia?.getBestThumbVersion(isTablet, true)
            val setDimensions: Recycler<*>.(RequestCreator) -> Unit = { it.fit().centerCrop() }

            val url = item.thumbUrl ?: versionedMedia?.url ?: item.value?.thumbUrlFor("/thumb/")

            if (url != null) {
                imageView.setBackgroundResource(R.drawable.background_template_placeholder_loading)
                if (versionedMedia != null && version != null) {
                    // Runs once the holder is attached. The picture is resized to a computed
                    // thumbnail size when the version has a positive width and aspect ratio,
                    // otherwise fit and center-cropped. A failed load clears the item.
                    runAfterAttach(position) {
                        val size = if (version.size.width > 0f && version.aspectRatio > 0f)
                            this@TemplatePlaceholderFiller.thumbnailSize(version.size, margin = 4.dpSize)
                        else
                            null
                        loadImage(version.url, imageView, setDimensions = { creator ->
                            if (size != null)
                                creator.resizeTo(size.width, size.height).centerCrop(Gravity.TOP or Gravity.START)
                            else
                                setDimensions(this, creator)
                        }, onResult = { success ->
                            if (!success) {
                                item.clear()
                                this@TemplatePlaceholderFiller.notifyItemChanged(position)
                            }
                        })
                    }
                } else if (url.isUrl) {
                    // Remote URL. If the load fails for a just-created URL and the holder still
                    // shows this position, the URL is pinged; when the ping fails, the URL is
                    // dropped from the set and the image is loaded once more. Any other failure on
                    // a /thumb/ URL tries the original value, and if that also fails, pingClear on
                    // the original can clear the item.
                    loadImage(url, imageView, setDimensions = setDimensions, onResult = { success ->
                        fun clearIfOriginalNotAccessible() {
                            val original = item.value
                            if (original != null && original.isUrl)
                                pingClear(original, this, 5, onFailure = {
                                    item.clear()
                                    this@TemplatePlaceholderFiller.notifyItemChanged(position)
                                })
                        }

                        if (!success && url in justCreatedUrls && position == currentPosition)
                            pingOrCached(url, this,
                                success = {},
                                failure = {
                                    justCreatedUrls.remove(url)
                                    val holder = this@ImagePlaceholderViewHolder
                                    if (position == holder.currentPosition)
                                        holder.loadImage(url, holder.imageView, setDimensions = setDimensions)
                                })
                        else if (!success && position == currentPosition)
                            if (url.contains("/thumb/"))
                                loadImage(item.value, imageView, setDimensions = setDimensions, onResult = { loaded ->
                                    if (!loaded)
                                        clearIfOriginalNotAccessible()
                                })
                            else
                                clearIfOriginalNotAccessible()
                    })
                } else {
                    // Not a URL, so it is treated as a local file: a file: URL is turned into a
                    // File through its URI, and anything else is used as a path. A failed load
                    // clears the item.
                    loadFile(if (url.startsWith("file:")) File(URL(url).toURI()) else File(url),
                        imageView, setDimensions = setDimensions, onResult = { success ->
                        if (!success) {
                            item.clear()
                            this@TemplatePlaceholderFiller.notifyItemChanged(position)
                        }
                    })
                }
            } else {
                // Cancels any load still running for this view so a recycled holder doesn't show
                // an older image. The empty background then depends on validated.
                this@TemplatePlaceholderFiller.cancelLoad(imageView)
                imageView.setImageBitmap(null)
                imageView.setBackgroundResource(
                    if (validated)
                        R.drawable.background_template_placeholder_empty
                    else
                        R.drawable.background_template_placeholder
                )
            }
        }
    }

    inner class ColorPlaceholderViewHolder(v: View) : PlaceholderView(v) {
        private val colorImage: ImageView by lazy(LazyThreadSafetyMode.NONE) { itemView.findViewById<ImageView>(R.id.ivColor) }

        override fun bind(position: Int, item: TemplatePlaceholder) {
            super.bind(position, item)

            // The value is parsed with toIntegerOrNull and toColorInt; when either gives null, the
            // empty background is shown.
            val color = item.value?.toIntegerOrNull()?.toColorInt()
            if (color != null) {
                colorImage.setBackgroundResource(R.drawable.background_template_placeholder_loading)
                val background = colorImage.background
                // The loading background is set first, and its drawable is then tinted with the
                // parsed color.
                background.tintBackground(color, 0, colorImage.context, true)
            } else {
                colorImage.setBackgroundResource(
                    if (validated)
                        R.drawable.background_template_placeholder_empty
                    else
                        R.drawable.background_template_placeholder
                )
            }
        }
    }
}
