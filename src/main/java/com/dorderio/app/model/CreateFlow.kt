/*
 * Defines the entries of a create picker, each a FileSourceItem with icon and title resource ids,
 * a test key, a beta mark and a visibility rule. The rule is a lambda, so whether an entry shows
 * is checked again on each call rather than fixed when the enum loads.
 */
package com.dorderio.app.model

import android.graphics.drawable.Drawable
import com.dorderio.app.utilities.hasFlyrAccess
import com.dorderio.app.utilities.isMainApp
import com.dorderio.app.utilities.isPdfFlavor
import com.dorderio.app.utilities.pdfEditorEnabled
import com.dorderio.app.utilities.test.TestKey
import com.dorderio.app.utilities.test.createPicker
import com.dorderio.core.fragment.FileSourceItem
import com.dorderio.flyers.R

enum class CreateFlow(
    key: TestKey,
    override val iconId: Int,
    override val titleId: Int,
    val beta: Boolean = false,
    val isDisplayed: () -> Boolean = { true }
) : FileSourceItem {

    // Declaration order is the order of values(); only VIDEO is marked beta.
    SOCIAL(createPicker.button.social, R.drawable.create_social, R.string.social, isDisplayed = { !isPdfFlavor() }),
    PRINT(createPicker.button.print, R.drawable.create_print, R.string.formatstandardgroupprint),
    VIDEO(createPicker.button.video, R.drawable.create_video, R.string.video, beta = true, isDisplayed = { hasFlyrAccess() }),
    IMPORT_PDF(createPicker.button.importPdf, R.drawable.create_pdf, R.string.import_pdf, isDisplayed = { !isMainApp() }),
    CONVERT(createPicker.button.convert, R.drawable.create_convert, R.string.convert_file, isDisplayed = { !isPdfFlavor() }),
    ADD_FOLDER(createPicker.button.addFolder, R.drawable.create_folder, R.string.add_folder),
    ADD_PDF(createPicker.button.addPdf, R.drawable.create_pdf, R.string.plus_pdf, isDisplayed = { pdfEditorEnabled() }),
    CUSTOM_FORMAT(createPicker.button.customFormat, R.drawable.create_print, R.string.custom_format),
    CREATE_TEMPLATE(createPicker.button.createTemplate, R.drawable.ic_templates_24dp, R.string.templates);

    // The test key's text doubles as the accessibility description.
    override val contentDescription: String = key.key
    // Both stay null; entries give their picture and label only as resource ids.
    override val icon: Drawable? = null
    override val title: String? = null

    companion object
}
