package forms

import android.app.DatePickerDialog
import android.app.TimePickerDialog
import android.os.Bundle
import android.text.format.DateFormat
import android.widget.DatePicker
import android.widget.TimePicker
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment
import com.dorderio.app.DialogScreen
import com.dorderio.core.fragment.DialogScreenFragment
import com.dorderio.flyers.R
import java.util.Calendar

/**
 * A day and a time picked together (the post scheduler's times): it opens at "argDateTime" and
 * keeps to the range "argMinDateTime" to "argMaxDateTime" (milliseconds since 1970). The choice
 * goes to the one that listens for dates and times: the activity when it does (it passes them on
 * to its screen), else the screen the dialog was opened for — first the date, then the time.
 */
class DateTimePicker : DialogScreenFragment() {

    override fun getDialogTag(): String = DialogScreen.DATE_TIME_PICKER.name

    override val layoutResource: Int
        get() = R.layout.dialog_date_time_picker

    private val datePicker: DatePicker?
        get() = view?.findViewById(R.id.datePicker)

    private val timePicker: TimePicker?
        get() = view?.findViewById(R.id.timePicker)

    override fun setUpContent(savedInstanceState: Bundle?) {
        val arguments = arguments
        val start = Calendar.getInstance().apply {
            arguments?.getLong("argDateTime")?.takeIf { it > 0L }?.let { timeInMillis = it }
        }

        datePicker?.apply {
            arguments?.getLong("argMinDateTime")?.takeIf { it > 0L }?.let { minDate = it }
            arguments?.getLong("argMaxDateTime")?.takeIf { it > 0L }?.let { maxDate = it }
            init(start.get(Calendar.YEAR), start.get(Calendar.MONTH), start.get(Calendar.DAY_OF_MONTH), null)
        }

        timePicker?.apply {
            setIs24HourView(DateFormat.is24HourFormat(context))
            hour = start.get(Calendar.HOUR_OF_DAY)
            minute = start.get(Calendar.MINUTE)
        }
    }

    override fun configureBuilder(db: AlertDialog.Builder) {
        db.setPositiveButton(android.R.string.ok) { _, _ -> deliver() }
        db.setNegativeButton(android.R.string.cancel) { _, _ -> }
    }

    /** The fragments of the activity, the visible ones first, and their children */
    private fun allFragments(fragments: List<Fragment>): List<Fragment> =
        fragments.sortedByDescending { it.isVisible }.flatMap { listOf(it) + allFragments(it.childFragmentManager.fragments) }

    /** Hands the picked day and time to the one listening for them */
    private fun deliver() {
        val date = datePicker ?: return
        val time = timePicker ?: return
        val activity = activity ?: return
        val fragments = allFragments(activity.supportFragmentManager.fragments).filter { it !== this }

        val dateListener = activity as? DatePickerDialog.OnDateSetListener
            ?: targetFragment as? DatePickerDialog.OnDateSetListener
            ?: fragments.firstOrNull { it is DatePickerDialog.OnDateSetListener } as? DatePickerDialog.OnDateSetListener
        val timeListener = activity as? TimePickerDialog.OnTimeSetListener
            ?: targetFragment as? TimePickerDialog.OnTimeSetListener
            ?: fragments.firstOrNull { it is TimePickerDialog.OnTimeSetListener } as? TimePickerDialog.OnTimeSetListener

        dateListener?.onDateSet(date, date.year, date.month, date.dayOfMonth)
        timeListener?.onTimeSet(time, time.hour, time.minute)
    }
}
