/*
 * An Android activity that gets an image from the intent or the image picker, shows it in a
 * CropImageView, lets the user shape the crop window, and returns the crop as a
 * CropImage.ActivityResult. onCreate reads the source URI and CropImageOptions. It then either
 * starts the picker or calls loadImage, possibly after a permission request. onActivityResult and
 * onRequestPermissionsResult rejoin that path at loadImage. loadImage reads the source's pixel
 * size and decodes an SVG or a bitmap, and showImage displays it. The source size and bitmap size
 * are kept in fields across recreation so crop geometry can be scaled down for display and back up
 * in setResultAndFinish.
 */
package com.dorderio.app.utilities

import com.dorderio.app.utilities.toastRequestProcessingError as showRequestProcessingError
import com.dorderio.app.utilities.toastRequestProcessingError
import android.Manifest
import android.annotation.SuppressLint
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.PorterDuff
import android.graphics.Rect
import android.graphics.drawable.Drawable
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.TextView
import androidx.core.content.ContextCompat
import org.jetbrains.anko.uiThread
import com.dorderio.app.utilities.test.crop
import com.dorderio.core.activity.ToolbarActivity
import com.dorderio.core.base.runDelayed
import com.dorderio.core.util.addTextReplacer
import com.dorderio.core.util.asNumber
import com.dorderio.core.util.clearFocusOnImeAction
import com.dorderio.core.util.fetchOn as fetch
import com.dorderio.core.util.loadUri
import com.dorderio.core.util.scaleInsideScreenSize as resize
import com.dorderio.core.util.doAsync as runAsync
import com.dorderio.core.util.iToast as showContextToastRes
import com.dorderio.core.util.textString
import com.dorderio.flyers.R
import com.pixplicity.sharp.Sharp
import com.theartofdev.edmodo.cropper.CropImage
import com.theartofdev.edmodo.cropper.CropImageOptions
import com.theartofdev.edmodo.cropper.CropImageView
import helpers.formatNumber
import kotlinx.android.synthetic.main.activity_crop_image.*
import logging.Logger2
import java.io.File
import java.io.IOException
import java.net.URL
import kotlin.math.roundToInt

class CropImageActivity : ToolbarActivity(), CropImageView.OnSetImageUriCompleteListener,
    CropImageView.OnCropImageCompleteListener {
    companion object {
        /**
         * Locks the crop window to x:y and shows bFreeSelection so the user can unlock it again.
         * Null or non-positive values, such as an empty or zero field, are ignored and the current
         * ratio stays. For example, (16, 9) fixes 16:9, while (16, null) does nothing.
         */
        private fun CropImageActivity.applyAspectRatio(x: Int?, y: Int?) {
            if (x != null && y != null && x > 0 && y > 0) {
                cropImageView.setAspectRatio(x, y)
                cropImageView.setFixedAspectRatio(true)
                bFreeSelection.visibility = View.VISIBLE
            }
        }

        /**
         * Runs on the UI thread with the decoded bitmap. A source size already known from
         * loadImage's bounds read or from noOutputImage is kept, and the bitmap size is always
         * recorded. The crop window first covers the whole bitmap. After 500 ms it is replaced by
         * the scaled initialCropWindowRectangle, or by null when there is none, then the progress
         * indicator is hidden and imageLoaded is set. A null bitmap also shows the
         * processing-error toast.
         */
        private fun CropImageActivity.showImage(bitmap: Bitmap?) {
            if (sourceWidth == 0)
                sourceWidth = bitmap?.width ?: 0

            if (sourceHeight == 0)
                sourceHeight = bitmap?.height ?: 0

            if (bitmap != null) {
                bitmapWidth = bitmap.width
                bitmapHeight = bitmap.height
            }

            cropImageView.setImageBitmap(bitmap)
            if (bitmap != null)
                cropImageView.cropRect = Rect(0, 0, bitmap.width, bitmap.height)

            runDelayed(500L) {
                // Scale the initial crop window from source image size to the loaded bitmap size
                cropImageView.cropRect = options.initialCropWindowRectangle?.let {
                    // Example: a 4000x3000 source shown as a 2000x1500 bitmap gives scaleX =
                    // scaleY = 0.5, so (400, 300, 2000, 1500) becomes (200, 150, 1000, 750). toInt
                    // truncates, and an unknown size gives a factor of 1.
                    val scaleX = if (sourceWidth > 0 && bitmapWidth > 0) bitmapWidth / sourceWidth.toFloat() else 1f
                    val scaleY = if (sourceHeight > 0 && bitmapHeight > 0) bitmapHeight / sourceHeight.toFloat() else 1f

                    Rect(
                        (it.left * scaleX).toInt(),
                        (it.top * scaleY).toInt(),
                        (it.right * scaleX).toInt(),
                        (it.bottom * scaleY).toInt()
                    )
                }

                progressVisibility = View.GONE
                imageLoaded = true
            }

            if (bitmap == null)
                toastRequestProcessingError()
        }
    }

    /**
     * Image to crop; null or Uri.EMPTY makes onCreate start the image picker instead.
     */
    private var sourceUri: Uri? = null
    private lateinit var options: CropImageOptions
    /**
     * Pixel size of the original image; 0 means unknown, which makes every scale factor 1.
     */
    private var sourceWidth = 0
    private var sourceHeight = 0
    /**
     * Pixel size of the bitmap actually shown, which can differ from the source size.
     */
    private var bitmapWidth = 0
    private var bitmapHeight = 0
    /**
     * Gates saveCroppedImage; set only after showImage's delayed step.
     */
    private var imageLoaded = false

    /**
     * Labels the button with formatted x and y unless oneToOne, which keeps the label from the
     * layout. A click applies the ratio through applyAspectRatio.
     */
    @SuppressLint("SetTextI18n")
    private fun bindRatioButton(button: TextView, x: Int, y: Int, oneToOne: Boolean = false) {
        if (!oneToOne)
            button.text = "${x.formatNumber()}:${y.formatNumber()}"
        button.setOnClickListener {
            applyAspectRatio(x, y)
        }
    }

    override val layoutResId: Int get() = R.layout.activity_crop_image

    override fun getMenuResId(): Int = R.menu.crop_image_menu

    /**
     * The intent bundle is read before super.onCreate, so the lateinit options field is set before
     * any later callback reads it. A missing bundle falls back to default CropImageOptions.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        val bundle = intent.getBundleExtra(CropImage.CROP_IMAGE_EXTRA_BUNDLE)
        sourceUri = bundle?.getParcelable(CropImage.CROP_IMAGE_EXTRA_SOURCE)
        options = bundle?.getParcelable(CropImage.CROP_IMAGE_EXTRA_OPTIONS) ?: CropImageOptions()

        // With noOutputImage the requested output size stands in for the source size, and
        // loadImage skips its bounds read.
        if (options.noOutputImage) {
            sourceWidth = options.outputRequestWidth
            sourceHeight = options.outputRequestHeight
        }

        super.onCreate(savedInstanceState)

        // The picker and loading start only on a fresh launch. On recreation, only the saved flags
        // and sizes are restored here.
        if (savedInstanceState == null) {
            val sourceUri = sourceUri
            if (sourceUri == null || sourceUri == Uri.EMPTY) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                    && CropImage.isExplicitCameraPermissionRequired(this)
                )
                    // Request code 2011. onRequestPermissionsResult starts the picker for it
                    // whatever the user answered.
                    requestPermissions(arrayOf(Manifest.permission.CAMERA), 2011)
                else
                    CropImage.startPickImageActivity(this)
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (CropImage.isReadExternalStoragePermissionsRequired(this, sourceUri))
                    // Request code 201 leads to loadImage on grant, or to a cancel.
                    requestPermissions(arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE), 201)
                else
                    loadImage()
            } else
                loadImage()
        } else {
            imageLoaded = savedInstanceState.getBoolean("imageLoaded", false)
            // Falls back to the current value, so a size set from noOutputImage survives a missing
            // key.
            sourceWidth = savedInstanceState.getInt("sourceWidth", sourceWidth)
            sourceHeight = savedInstanceState.getInt("sourceHeight", sourceHeight)
            bitmapWidth = savedInstanceState.getInt("bitmapWidth", 0)
            bitmapHeight = savedInstanceState.getInt("bitmapHeight", 0)
        }

        if (options.activityTitle.isNullOrEmpty())
            setTitle(R.string.crop_image_activity_title)
        else
            title = options.activityTitle
    }

    /**
     * Writes the same keys that onCreate reads back on recreation.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putBoolean("imageLoaded", imageLoaded)
        outState.putInt("sourceWidth", sourceWidth)
        outState.putInt("sourceHeight", sourceHeight)
        outState.putInt("bitmapWidth", bitmapWidth)
        outState.putInt("bitmapHeight", bitmapHeight)
    }

    /**
     * Removes or registers menu items according to the options, applies a custom crop title and
     * icon, and tints icons. A null menu returns the base result untouched.
     */
    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        val ret = super.onCreateOptionsMenu(menu)

        if (menu == null)
            return ret

        // A fixed aspect ratio removes select-all, because that item unlocks the ratio.
        if (options.fixAspectRatio) {
            menu.removeItem(R.id.crop_image_menu_select_all)
        } else {
            crop.button.selectAll.set(menu.findItem(R.id.crop_image_menu_select_all))
        }

        if (options.allowRotation) {
            // Rotate-left is shown only when allowCounterRotation is set. Rotate-right stays whenever allowRotation is set.
            if (options.allowCounterRotation) {
                crop.button.rotateLeft.set(menu.findItem(R.id.crop_image_menu_rotate_left)?.apply {
                    isVisible = true
                })
                crop.button.rotateRight.set(menu.findItem(R.id.crop_image_menu_rotate_right))
            } else {
                crop.button.rotateRight.set(menu.findItem(R.id.crop_image_menu_rotate_right))
            }
        } else {
            menu.removeItem(R.id.crop_image_menu_rotate_left)
            menu.removeItem(R.id.crop_image_menu_rotate_right)
        }

        if (options.allowFlipping) {
            crop.button.flip.set(menu.findItem(R.id.crop_image_menu_flip))
            crop.button.flipHorizontally.set(menu.findItem(R.id.crop_image_menu_flip_horizontally))
            crop.button.flipVertically.set(menu.findItem(R.id.crop_image_menu_flip_vertically))
        } else {
            menu.removeItem(R.id.crop_image_menu_flip)
        }

        val menuCrop = menu.findItem(R.id.crop_image_menu_crop)
        crop.button.crop.set(menuCrop)
        if (options.cropMenuCropButtonTitle != null && menuCrop != null) {
            menuCrop.title = options.cropMenuCropButtonTitle
        }

        // A failed icon load is logged and leaves cropIcon null, which also skips tinting the crop
        // item below.
        var cropIcon: Drawable? = null
        try {
            if (options.cropMenuCropButtonIcon != 0) {
                cropIcon = ContextCompat.getDrawable(this, options.cropMenuCropButtonIcon)
                menuCrop?.icon = cropIcon
            }
        } catch (e: Throwable) {
            Logger2.log(6, e)
        }

        // A color of 0 means no tint is applied to any item.
        if (options.activityMenuIconColor != 0) {
            tintMenuItem(menu, R.id.crop_image_menu_rotate_left, options.activityMenuIconColor)
            tintMenuItem(menu, R.id.crop_image_menu_rotate_right, options.activityMenuIconColor)
            tintMenuItem(menu, R.id.crop_image_menu_flip, options.activityMenuIconColor)
            // The crop item is tinted only when the custom icon from cropMenuCropButtonIcon was loaded.
            if (cropIcon != null) {
                tintMenuItem(menu, R.id.crop_image_menu_crop, options.activityMenuIconColor)
            }
        }

        return ret
    }

    /**
     * Does nothing when the item or its icon is missing; exceptions are logged rather than thrown.
     */
    private fun tintMenuItem(
        menu: Menu,
        item: Int,
        tintRes: Int
    ) {
        val menuItem = menu.findItem(item)
        if (menuItem != null) {
            val menuIcon = menuItem.icon
            if (menuIcon != null) {
                try {
                    // mutate gives this drawable its own state, so the color filter does not
                    // spread to other users of the same drawable.
                    menuIcon.mutate()
                    // activityMenuIconColor is passed directly as the filter color.
                    menuIcon.setColorFilter(
                        tintRes,
                        PorterDuff.Mode.SRC_ATOP
                    )
                    menuItem.icon = menuIcon
                } catch (e: Throwable) {
                    Logger2.log(6, e)
                }
            }
        }
    }

    /**
     * Every id handled here returns true. Unknown ids go to the base class.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home ->
                cancel()
            R.id.crop_image_menu_crop ->
                saveCroppedImage()
            R.id.crop_image_menu_flip_horizontally ->
                cropImageView.flipImageHorizontally()
            R.id.crop_image_menu_flip_vertically ->
                cropImageView.flipImageVertically()
            // Rotate-left uses the negated rotationDegrees, so the two items turn by the same
            // amount in opposite directions.
            R.id.crop_image_menu_rotate_left ->
                cropImageView.rotateImage(-options.rotationDegrees)
            R.id.crop_image_menu_rotate_right ->
                cropImageView.rotateImage(options.rotationDegrees)
            R.id.crop_image_menu_select_all -> {
                // Select-all drops any locked ratio first; otherwise the whole-image rectangle
                // could be forced back to the ratio.
                cropImageView.setFixedAspectRatio(false)
                cropImageView.cropRect = cropImageView.wholeImageRect
            }
            else ->
                return super.onOptionsItemSelected(item)
        }

        return true
    }

    override fun onStart() {
        super.onStart()
        // Listeners are attached only while started, so CropImageView callbacks arriving after
        // onStop reach no handler.
        cropImageView.setOnSetImageUriCompleteListener(this)
        cropImageView.setOnCropImageCompleteListener(this)
    }

    override fun onStop() {
        super.onStop()
        cropImageView.setOnSetImageUriCompleteListener(null)
        cropImageView.setOnCropImageCompleteListener(null)
    }

    /**
     * Handles only request code 200, the picker's result here. A cancelled pick cancels the whole
     * activity. A successful pick stores the URI and loads it, after a storage permission request
     * when one is needed.
     */
    @SuppressLint("NewApi")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == 200) {
            if (resultCode == Activity.RESULT_CANCELED)
                cancel()
            if (resultCode == Activity.RESULT_OK) {
                val imageUri =
                    CropImage.getPickImageResultUri(this, data)
                sourceUri = imageUri
                // imageUri!! throws if the picker result yields no URI.
                if (CropImage.isReadExternalStoragePermissionsRequired(this, imageUri!!)) {
                    requestPermissions(
                        arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE),
                        201
                    )
                } else {
                    loadImage()
                }
            }
        }
    }

    /**
     * For 201, a grant with a known sourceUri loads the image. A denial, an empty result or a null
     * URI shows a toast and cancels.
     */
    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode == 201) {
            if (sourceUri != null && grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                loadImage()
            } else {
                showContextToastRes(R.string.crop_image_activity_no_permissions)
                cancel()
            }
        }
        if (requestCode == 2011) {
            CropImage.startPickImageActivity(this)
        }
    }

    /**
     * Hands the buttons and fields to the crop holders and wires the aspect-ratio controls, unless
     * fixAspectRatio hides them all.
     */
    override fun onCreateView(savedInstanceState: Bundle?) {
        crop.button.done.set(bDone)
        crop.button.freeSelection.set(bFreeSelection)
        crop.button.ratio16to9.set(b16to9)
        crop.button.ratio9to16.set(b9to16)
        crop.button.ratio4to3.set(b4to3)
        crop.button.ratio3to4.set(b3to4)
        crop.button.ratioSquare.set(bSquare)
        crop.textField.x.set(etAspectX)
        crop.textField.y.set(etAspectY)

        bDone.setOnClickListener {
            saveCroppedImage()
        }

        // fixAspectRatio hides every aspect ratio control, matching the select-all menu item removed in
        // onCreateOptionsMenu.
        if (options.fixAspectRatio) {
            rlAspectRatioControls.visibility = View.GONE
        } else {
            // If the view already starts with a locked ratio, the unlock button must be visible
            // from the start.
            if (cropImageView.isFixAspectRatio)
                bFreeSelection.visibility = View.VISIBLE

            // Confirming the Y field applies both fields' current values.
            etAspectY.clearFocusOnImeAction {
                applyAspectRatio(etAspectX.textString().asNumber(), etAspectY.textString().asNumber())
            }

            // Each keystroke parses the field, applies it with the other field's current value and
            // returns the formatted number as the replacement text. Text that does not parse
            // yields null and applies nothing.
            etAspectX.addTextReplacer { text: String ->
                text.asNumber()?.let {
                    applyAspectRatio(it, etAspectY.textString().asNumber())
                    it.formatNumber()
                }
            }

            etAspectY.addTextReplacer { text: String ->
                text.asNumber()?.let {
                    applyAspectRatio(etAspectX.textString().asNumber(), it)
                    it.formatNumber()
                }
            }

            // Hides itself and unlocks the ratio; applyAspectRatio shows it again the next time a
            // ratio is locked.
            bFreeSelection.setOnClickListener { v ->
                v.visibility = View.GONE
                cropImageView.setFixedAspectRatio(false)
            }

            bindRatioButton(b16to9, 16, 9)
            bindRatioButton(b9to16, 9, 16)
            bindRatioButton(b4to3, 4, 3)
            bindRatioButton(b3to4, 3, 4)
            bindRatioButton(bSquare, 1, 1, true)
        }
    }

    /**
     * On success, applies the initial crop window and rotation from the options. On failure,
     * finishes with the error and a sample size of 1.
     */
    override fun onSetImageUriComplete(
        view: CropImageView,
        uri: Uri,
        error: Exception?
    ) {
        if (error == null) {
            if (options.initialCropWindowRectangle != null) {
                cropImageView.cropRect = options.initialCropWindowRectangle
            }
            // A negative initialRotation leaves the view's rotation unchanged.
            if (options.initialRotation > -1) {
                cropImageView.rotatedDegrees = options.initialRotation
            }
        } else {
            setResultAndFinish(null, error, 1)
        }
    }

    /**
     * Completion of saveCroppedImageAsync; the saved URI, error and sample size go straight to the
     * result.
     */
    override fun onCropImageComplete(view: CropImageView, result: CropImageView.CropResult) {
        setResultAndFinish(result.uri, result.error, result.sampleSize)
    }

    /**
     * Does nothing until imageLoaded, so taps on Done or crop during loading are ignored.
     */
    private fun saveCroppedImage() {
        if (imageLoaded) {
            // With noOutputImage, the result carries no output URI and a sample size of 1.
            if (options.noOutputImage) {
                setResultAndFinish(null, null, 1)
            } else {
                var uri = options.outputUri
                // Without an output URI, a temp file named cropped plus an extension is made in
                // cacheDir. JPEG gives .jpg, PNG gives .png, and any other format gives .webp.
                if (uri == null || uri == Uri.EMPTY) {
                    try {
                        val ext = when (options.outputCompressFormat) {
                            Bitmap.CompressFormat.JPEG -> ".jpg"
                            Bitmap.CompressFormat.PNG -> ".png"
                            else -> ".webp"
                        }

                        uri = Uri.fromFile(File.createTempFile("cropped", ext, cacheDir))
                    } catch (e: IOException) {
                        // A failed temp file creation is rethrown unchecked, ending the activity
                        // with an exception instead of a result.
                        throw RuntimeException("Failed to create temp file for output image", e)
                    }
                }

                // The result arrives later through onCropImageComplete, and only while the
                // listener attached in onStart is set.
                cropImageView.saveCroppedImageAsync(
                    uri,
                    options.outputCompressFormat,
                    options.outputCompressQuality,
                    options.outputRequestWidth,
                    options.outputRequestHeight,
                    options.outputRequestSizeOptions
                )
            }
        }
    }

    /**
     * Reads the source size if needed, then decodes the image on one of two paths. Both paths end
     * in showImage.
     */
    private fun loadImage() {
        // With noOutputImage, the source size already comes from outputRequestWidth and outputRequestHeight, so the bounds read is skipped.
        if (!options.noOutputImage && sourceUri != null) {
            // Read the source image bounds without decoding the pixels
            val error = try {
                // inJustDecodeBounds fills outWidth and outHeight without allocating pixels. Any
                // exception is logged, shows an error toast and stops loading before the progress
                // indicator is shown.
                contentResolver.openInputStream(sourceUri!!).use {
                    val bitmapTmp = BitmapFactory.Options()
                    bitmapTmp.inJustDecodeBounds = true
                    BitmapFactory.decodeStream(it, null, bitmapTmp)
                    sourceWidth = bitmapTmp.outWidth
                    sourceHeight = bitmapTmp.outHeight
                }
                null
            } catch (e: Throwable) {
                Logger2.log(6, e)
                e
            }

            if (error != null) {
                showRequestProcessingError()
                return
            }
        }

        // The crop window is cleared so no stale rectangle shows while the new image loads.
        progressVisibility = View.VISIBLE
        cropImageView.cropRect = null

        // SVG is detected only by the URI text ending in .svg, in any case. It is parsed off the
        // UI thread, and every outcome is handed to showImage on the UI thread.
        if (sourceUri.toString().endsWith(".svg", ignoreCase = true)) {
            runAsync {
                val picture = try {
                    // The URI string is turned into a File through URL and URI, so a URI without a
                    // file path throws here, and the failure is logged as a null picture.
                    Sharp.loadFile(File(URL(sourceUri.toString()).toURI())).safeSharpPicture()?.a
                } catch (e: Throwable) {
                    Logger2.log(6, e)
                    null
                }

                if (picture != null) {
                    val error = try {
                        // Below API 28, the picture is drawn onto an ARGB_8888 bitmap of its own
                        // size. From API 28 on, Bitmap.createBitmap(Picture) is used.
                        val bitmap = if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
                            Bitmap.createBitmap(picture.width, picture.height, Bitmap.Config.ARGB_8888).also {
                                val canvas = Canvas(it)
                                canvas.drawPicture(picture)
                            }
                        } else {
                            Bitmap.createBitmap(picture)
                        }

                        uiThread {
                            it.showImage(bitmap)
                        }
                        null
                    } catch (e: Throwable) {
                        Logger2.log(6, e)
                        e
                    }

                    // Any failure to render the picture still reaches showImage with null, which
                    // toasts the error.
                    if (error != null)
                        uiThread { it.showImage(null) }
                } else {
                    uiThread { it.showImage(null) }
                }
            }
        } else {
            // Raster images are loaded and resized through the core helpers. The bitmap delivered
            // can differ in size from the source, which the two size pairs account for.
            loadUri(sourceUri)
                .resize()
                .fetch(this) { bitmap ->
                    showImage(bitmap)
                }
        }
    }

    /**
     * Reports RESULT_CANCELED with no data and finishes.
     */
    private fun cancel() {
        setResult(Activity.RESULT_CANCELED)
        finish()
    }

    override fun onBackNavigation() {
        cancel()

        super.onBackNavigation()
    }

    /**
     * Builds the CropImage result with crop geometry mapped from the displayed bitmap back to
     * source pixels. A non-null error switches the code to CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE.
     */
    private fun setResultAndFinish(uri: Uri?, error: Exception?, sampleSize: Int) {
        val resultCode = if (error == null) Activity.RESULT_OK else CropImage.CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE
        // Scale crop coordinates from the loaded bitmap back to the source image size
        val width = if (sourceWidth > 0 && bitmapWidth > 0) sourceWidth / bitmapWidth.toFloat() else 1f
        // Inverse of showImage's scale. For a 4000x3000 source shown at 2000x1500, width = height
        // = 2, so the crop rect (200, 150, 1000, 750) becomes (400, 300, 2000, 1500).
        val height = if (sourceHeight > 0 && bitmapHeight > 0) sourceHeight / bitmapHeight.toFloat() else 1f
        val originalUri = cropImageView.imageUri
        // When both factors are exactly 1, the view's values are returned unscaled.
        val points = if (width == 1f && height == 1f) {
            cropImageView.cropPoints
        } else {
            // cropPoints alternate x and y, so even indices take the width factor and odd indices
            // take the height factor.
            cropImageView.cropPoints.mapIndexed { i, it -> it * if (i % 2 == 0) width else height }.toFloatArray()
        }
        val cropRect = if (width == 1f && height == 1f) {
            cropImageView.cropRect
        } else {
            cropImageView.cropRect.run {
                // Rounding here differs from the truncation in showImage, so a round trip can
                // shift an edge by one pixel.
                Rect(
                    (left * width).roundToInt(),
                    (top * height).roundToInt(),
                    (right * width).roundToInt(),
                    (bottom * height).roundToInt()
                )
            }
        }
        val rotation = cropImageView.rotatedDegrees
        val wholeImageRect = if (width == 1f && height == 1f) {
            cropImageView.wholeImageRect
        } else {
            cropImageView.wholeImageRect.run {
                Rect(
                    (left * width).roundToInt(),
                    (top * height).roundToInt(),
                    (right * width).roundToInt(),
                    (bottom * height).roundToInt()
                )
            }
        }
        val result =
            CropImage.ActivityResult(
                originalUri,
                uri,
                error,
                points,
                cropRect,
                rotation,
                wholeImageRect,
                sampleSize
            )
        val intent = Intent()
        // The caller's own extras are copied back alongside the result.
        intent.putExtras(getIntent())
        intent.putExtra(CropImage.CROP_IMAGE_EXTRA_RESULT, result)
        setResult(resultCode, intent)
        finish()
    }
}
