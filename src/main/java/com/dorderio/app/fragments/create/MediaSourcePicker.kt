package com.dorderio.app.fragments.create

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.widget.TextView
import com.dorderio.app.Screen
import com.dorderio.app.activity.MediaPickerActivity
import com.dorderio.app.activity.MediaPickingFlow
import com.dorderio.app.fragments.library.BrandKitContext
import com.dorderio.app.model.Event
import com.dorderio.app.model.Media
import com.dorderio.app.utilities.test.audioPicker
import com.dorderio.app.utilities.test.imagePicker
import com.dorderio.app.utilities.test.videoPicker
import com.dorderio.core.base.recycler.ItemViewHolder as RowHolder
import com.dorderio.core.fragment.RecyclerScreenFragment
import com.dorderio.core.util.ImageProvider
import com.dorderio.flyers.R

/**
 * The "more" page of the media pickers: the other places to pick from — the camera (for pictures),
 * the device's files through the system's picker, and GIFs on their own when the picker offers
 * them apart ("argOfferSeparateGifOption"). What is picked is announced as the other pages announce
 * it ("cmdMediaSelected") and closes a picker activity.
 */
class MediaSourcePicker : RecyclerScreenFragment<MediaSourcePicker.Source>() {

    /** A place to pick from */
    enum class Source(val titleRes: Int) {
        /** A new photo, taken with the camera */
        CAMERA(R.string.take_a_photo),
        /** A file of the device, through the system's picker */
        FILES(R.string.browse_files),
        /** A GIF file of the device */
        GIF(R.string.add_image_or_gif)
    }

    override val screen = Screen.MEDIA_SOURCE_PICKER

    private var flow = MediaPickingFlow.EDITOR_IMAGE
    private var brandKitContext: BrandKitContext? = null

    /** The sources the flow offers */
    private val sources: List<Source>
        get() = listOfNotNull(
            Source.CAMERA.takeIf { !flow.a() && !flow.b() },
            Source.FILES,
            Source.GIF.takeIf { arguments?.getBoolean("argOfferSeparateGifOption") == true && !flow.a() }
        )

    override val cache: List<Source>
        get() = sources

    override val dataKey: String
        get() = "${javaClass.simpleName}_${flow.name}"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.getString("argMediaPickingFlow")?.let { name ->
            MediaPickingFlow.values().firstOrNull { it.name == name }?.let { flow = it }
        }
        brandKitContext = BrandKitContext.values().getOrNull(arguments?.getInt("argBrandKitContext", -1) ?: -1)
    }

    override fun initContent(savedInstanceState: Bundle?) {
        super.initContent(savedInstanceState)
        (if (flow.b()) videoPicker.sourceList else if (flow.a()) audioPicker.sourceList else imagePicker.sourceList).set(recyclerView)
    }

    override fun fetchItems() {
        setItems(sources)
        completeRefresh()
    }

    override fun getItemLayoutId(viewType: Int): Int = R.layout.item_text_option

    override fun createViewHolder(v: View, viewType: Int): RowHolder<Source> = SourceViewHolder(v)

    override fun createHeaderViewHolder(v: View, viewType: Int): RowHolder<Source> = SourceViewHolder(v)

    override fun onItemClick(v: View, position: Int) {
        val source = items.getOrNull(position) ?: return
        val intent = when (source) {
            Source.CAMERA -> ImageProvider.createCaptureIntent()
            Source.GIF -> Intent(Intent.ACTION_GET_CONTENT).addCategory(Intent.CATEGORY_OPENABLE).setType("image/gif")
            Source.FILES -> when {
                flow.b() -> Intent(Intent.ACTION_GET_CONTENT).addCategory(Intent.CATEGORY_OPENABLE).setType("video/*")
                flow.a() -> Intent(Intent.ACTION_GET_CONTENT).addCategory(Intent.CATEGORY_OPENABLE).setType("audio/*")
                else -> Intent(Intent.ACTION_GET_CONTENT).addCategory(Intent.CATEGORY_OPENABLE).setType("image/*")
            }
        }
        startActivityForResult(intent, REQUEST_BASE + source.ordinal)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        val source = Source.values().getOrNull(requestCode - REQUEST_BASE) ?: return
        if (resultCode != Activity.RESULT_OK)
            return
        val activity = activity ?: return

        if (source == Source.CAMERA || (source == Source.FILES && !flow.a() && !flow.b())) {
            // Pictures are read into the app's own storage first (camera captures included)
            ImageProvider.fetchImage(data, activity, R.string.loading) {
                val image = it ?: return@fetchImage
                pick(Media(Media.typeAsset).apply {
                    url = image.uri.toString()
                    fileUrl = image.uri.toString()
                    mediaId = image.uri.toString()
                    size = com.dorderio.app.model.Size(image.width, image.height)
                    orientation = image.rotation
                    flippedHorizontally = image.flippedHorizontally
                    flippedVertically = image.flippedVertically
                    epochDate = image.dateTaken.takeIf { it > 0L } ?: System.currentTimeMillis()
                    confirmedExtension = if (image.png) "png" else "jpg"
                })
            }
        } else {
            val uri: Uri = data?.data ?: return
            pick(Media(Media.typeLocalUrl).apply {
                url = uri.toString()
                fileUrl = uri.toString()
                mediaId = uri.toString()
                epochDate = System.currentTimeMillis()
                if (source == Source.GIF)
                    confirmedExtension = "gif"
            })
        }
    }

    /** Announces [media] as picked and closes a picker activity */
    private fun pick(media: Media) {
        Event("cmdMediaSelected", null, 0, null, brandKitContext, null, null, media, flow, false).post(0L)
        (activity as? MediaPickerActivity)?.finish()
    }

    /** A source's row */
    inner class SourceViewHolder(v: View) : ItemViewHolder(v, true) {
        private val label: TextView = v.findViewById(R.id.tvLabel)

        override fun bind(position: Int, item: Source) {
            label.setText(item.titleRes)
        }
    }

    private companion object {
        /** The request codes of the sources, by ordinal */
        const val REQUEST_BASE = 7300
    }
}
