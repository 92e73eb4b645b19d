package tour

import android.os.Bundle
import android.view.View
import android.widget.CompoundButton
import android.widget.TextView
import com.dorderio.app.Screen
import com.dorderio.app.fragments.ImportPdf
import com.dorderio.app.utilities.prefs
import com.dorderio.core.fragment.TourPage
import com.dorderio.flyers.R
import common.ScreenId
import common.getBoolean
import common.put

/**
 * The first page of the PDF import screen (ImportPdf adds it as TOUR_PDF): what importing does,
 * the PDF terms to accept (which the screen asks for before a PDF is picked), and the button that
 * asks for the PDF to import.
 */
class Unit : TourPage() {

    override val screen: ScreenId = Screen.TOUR_PDF

    override val layoutId: Int
        get() = R.layout.fragment_tour_page

    override fun initContent(savedInstanceState: Bundle?) {
        super.initContent(savedInstanceState)
        val root = view ?: return

        root.findViewById<TextView>(R.id.tvTitle)?.setText(R.string.layout_import_and_edit_pdf_files)
        root.findViewById<TextView>(R.id.tvMessage)?.setText(R.string.layout_choose_a_pdf_file_to_import_it)
        root.findViewById<CompoundButton>(R.id.cbTerms)?.apply {
            isChecked = prefs.getBoolean("prefsKeyAcceptedPdfTerms")
            visibility = View.VISIBLE
            setOnCheckedChangeListener { _, accepted -> prefs.put("prefsKeyAcceptedPdfTerms", accepted) }
        }
        root.findViewById<TextView>(R.id.bAction)?.apply {
            setText(R.string.import_a_pdf)
            visibility = View.VISIBLE
            setOnClickListener { (parentFragment as? ImportPdf)?.openFilePicker() }
        }
    }
}
