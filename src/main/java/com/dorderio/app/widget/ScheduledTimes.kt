/*
 * Lets the user build and edit a list of upcoming post times, each at least two hours from its
 * neighbours and at most two months ahead. The full list lives in `times`, kept in ascending
 * order, while the recycler's `items` shows only the upcoming subset returned by `loadItems`. Both
 * lists hold the same Calendar objects. A new or tapped time is staged in `editingTime`, and the
 * date-time picker then calls `onDateSet` followed by `onTimeSet`. Each accepted insert, move or
 * delete is mirrored into `times` and posted as an Event that carries the index in `times`. The
 * list is restored from arguments or saved state under the key "TIMES".
 */
package com.dorderio.app.widget

import android.app.DatePickerDialog
import android.app.TimePickerDialog
import android.os.Bundle
import android.view.View
import android.widget.DatePicker
import android.widget.TextView
import android.widget.TimePicker
import extensions.withArguments as withArgs
import com.dorderio.app.DialogScreen
import com.dorderio.app.Screen
import com.dorderio.app.model.Event
import com.dorderio.app.utilities.isDebugBuild
import com.dorderio.app.utilities.test.scheduler
import com.dorderio.core.fragment.RecyclerFragment
import com.dorderio.core.util.DateSerialization
import com.dorderio.core.util.iToast as showFragmentToast
import com.dorderio.flyers.R
import com.dorderio.app.model.Design
import extensions.isActive as isAlive
import fragments.quantity
import com.dorderio.core.util.toolbarActivity
import kotlinx.android.synthetic.main.fragment_scheduled_times.*
import org.threeten.bp.LocalDate
import resources.getString as formattedString
import resources.quantityString as pluralString
import java.util.Calendar
import java.util.concurrent.TimeUnit

class ScheduledTimes : RecyclerFragment<Calendar>(), DatePickerDialog.OnDateSetListener,
    TimePickerDialog.OnTimeSetListener {
    override val screen = Screen.SCHEDULED_TIMES
    /**
     * Every scheduled time, including ones no longer upcoming. Entries are shared by identity with
     * `items`, so changing one Calendar changes both lists.
     */
    private val times = mutableListOf<Calendar>()
    /**
     * Read from `quantity()` in onCreate and used only to pluralise each row's label.
     */
    private var postsCount = 1
    /**
     * The Calendar that the picker callbacks change in place. With `editingIndex` at -1 it is a
     * new time that is in neither list yet.
     */
    private var editingTime: Calendar? = null
    private var editingIndex = -1
    /** The edited time's millis before the picker, put back when the picked time is refused */
    private var editingTimeInMillis = 0L
    /**
     * When it is after today, it becomes the date of the first time added to an empty list.
     */
    private var selectedDate: LocalDate? = null

    override fun addAll(c: Collection<Calendar>?) {
        super.addAll(c)

        updateAddButtonVisibility()
    }

    override fun add(index: Int, item: Calendar) {
        super.add(index, item)

        // Views are only touched while the fragment is active, because `add` and `remove` can run
        // when `rv` and `bAdd` are unavailable.
        if (isAlive()) {
            updateAddButtonVisibility()
            rv.requestLayout()
        }
    }

    override fun remove(index: Int): Calendar? =
        super.remove(index)?.also {
            if (isAlive()) {
                updateAddButtonVisibility()
                rv.requestLayout()
            }
        }

    private fun updateAddButtonVisibility() {
        // The limit of 20 counts visible rows in `items`, so past entries still kept in `times` do
        // not count towards it.
        bAdd?.visibility =
            if (items.size >= 20)
                View.GONE
            else
                View.VISIBLE
    }

    override fun initView(savedInstanceState: Bundle?) {
        super.initView(savedInstanceState)

        if (useButtonsInsteadOfCells)
            super.setupButtons()

        // Hands the list and the add button to `scheduler` from the test utilities.
        scheduler.timeList.set(rv)
        scheduler.button.addDayAndHour.set(bAdd)
        bAdd.setOnClickListener {
            // The default for a new time is two hours after the last one, for example 15:30
            // becomes 17:30. With no times, it is the selected future date, or otherwise 20
            // minutes from now.
            editingTime = Calendar.getInstance().apply {
                times.lastOrNull()?.let {
                    timeInMillis = it.timeInMillis
                    add(Calendar.HOUR_OF_DAY, 2)
                } ?: run {
                    selectedDate?.takeIf { it.isAfter(LocalDate.now()) }?.let {
                        set(Calendar.YEAR, it.year)
                        set(Calendar.DAY_OF_YEAR, it.dayOfYear)
                    } ?: run { add(Calendar.MINUTE, 20) }

                    Design.roundUp(this)
                }
            }

            editingIndex = -1

            // The picker is bounded from now to two months ahead, which matches the limits
            // `adjustToAllowedRange` enforces afterwards.
            toolbarActivity()?.showDialogFragmentDefaults(f = DialogScreen.DATE_TIME_PICKER.create().apply {
                withArgs(
                    "argDateTime" to editingTime!!.timeInMillis,
                    "argMinDateTime" to System.currentTimeMillis(),
                    "argMaxDateTime" to Calendar.getInstance().apply { add(Calendar.MONTH, 2) }.timeInMillis
                )
            })
        }
    }

    override fun createViewHolder(v: View, viewType: Int) = ViewHolder(v)

    override fun onItemClick(v: View, position: Int) {
        val time = items[position]

        editingTime = time
        editingTimeInMillis = time.timeInMillis

        // Past times cannot be rescheduled. Note that `editingTime` and its saved millis are still
        // set before this check.
        if (time.after(Calendar.getInstance())) {
            editingIndex = position
            toolbarActivity()?.showDialogFragmentDefaults(f = DialogScreen.DATE_TIME_PICKER.create().apply {
                withArgs(
                    "argDateTime" to time.timeInMillis,
                    "argMinDateTime" to System.currentTimeMillis(),
                    "argMaxDateTime" to Calendar.getInstance().apply { add(Calendar.MONTH, 2) }.timeInMillis
                )
            })
        }
    }

    /**
     * The list comes only from local `times`, so there is no initial or swipe refresh and
     * `refresh` does nothing.
     */
    override fun doInitialRefresh() = false

    override fun isSwipeRefreshEnabled() = false

    override fun refresh() { }

    override fun getItemLayoutId(viewType: Int) = R.layout.item_scheduled_time

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        postsCount = quantity()
        selectedDate = arguments?.getSerializable("DATE") as? LocalDate
        (savedInstanceState ?: arguments)?.getStringArray("TIMES")?.forEach {
            times += Calendar.getInstance().apply {
                time = DateSerialization.dateFormat.parse(it)!!
            }
        }
    }

    override val layoutId get() = R.layout.fragment_scheduled_times

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)

        // Writes under the same key and format that onCreate reads, so the list survives
        // recreation.
        times.mapTo(ArrayList(times.size)) { DateSerialization.dateFormat.format(it.time) }
            .toTypedArray()
            .let { outState.putStringArray("TIMES", it) }
    }

    /**
     * Checks that the time is at least two hours away from its neighbours and within two months from now.
     * When it is not, the time is left unchanged and false is returned.
     */
    private fun adjustToAllowedRange(calendar: Calendar, toast: Boolean): Boolean {
        // The round-down stays on the calendar whether the check passes or fails, because
        // `targetTimeInMillis` is taken after it.
        Design.roundDown(calendar)
        val targetTimeInMillis = calendar.timeInMillis
        val minTime = Calendar.getInstance()
        val maxTime = Calendar.getInstance()

        // Neighbours are found by position in time. When an existing entry is being edited, it is
        // itself in `times` but is neither before nor after itself, so it is excluded.
        val earlierTime = times.lastOrNull { it.before(calendar) }
        val hasPrevious = earlierTime != null

        if (earlierTime != null) {
            minTime.timeInMillis = earlierTime.timeInMillis
            minTime.add(Calendar.HOUR_OF_DAY, 2)
            Design.roundDown(minTime)
        } else {
            // Debug builds skip the 20-minute lead for a first time.
            if (!isDebugBuild)
                minTime.add(Calendar.MINUTE, 20)
            Design.roundUp(minTime)
        }

        val laterTime = times.firstOrNull { it.after(calendar) }
        val hasNext = laterTime != null

        if (laterTime != null) {
            maxTime.timeInMillis = laterTime.timeInMillis
            maxTime.add(Calendar.HOUR_OF_DAY, -2)
            Design.roundUp(maxTime)
        } else {
            maxTime.add(Calendar.MONTH, 2)
            Design.roundDown(maxTime)
        }

        var coerced = false

        // For example, with times at 10:00 and 14:00, a new time of 11:00 has a minimum of 12:00.
        // It is refused, and the toast says 120 minutes.
        if (calendar.before(minTime)) {
            calendar[Calendar.HOUR_OF_DAY] = minTime[Calendar.HOUR_OF_DAY]
            calendar[Calendar.MINUTE] = minTime[Calendar.MINUTE]
            Design.roundUp(calendar)

            if (toast)
                showFragmentToast(R.plurals.p_please_select_a_time_at_least_d_minutes_from_now.pluralString(if (hasPrevious) (TimeUnit.HOURS.toMinutes(2)).toInt() else 20))

            coerced = true
        }

        // A time equal to the maximum is also refused.
        if (!calendar.before(maxTime)) {
            calendar[Calendar.HOUR_OF_DAY] = maxTime[Calendar.HOUR_OF_DAY]
            calendar[Calendar.MINUTE] =  maxTime[Calendar.MINUTE]

            if (toast)
                if (hasNext) showFragmentToast(R.plurals.p_please_select_a_time_at_least_d_minutes_from_now.pluralString(TimeUnit.HOURS.toMinutes(2).toInt()))
                else showFragmentToast(2.let { R.string.cannot_schedule_more_than_d_months_in_the_future.formattedString(it) })

            coerced = true
        }

        if (coerced)
            // Any change to the fields is discarded, so a refused calendar goes back to its
            // rounded-down value.
            calendar.timeInMillis = targetTimeInMillis

        return !coerced
    }

    override fun onTimeSet(timePicker: TimePicker?, hourOfDay: Int, minute: Int) {
        editingTime?.let { c ->
            c[Calendar.HOUR_OF_DAY] = hourOfDay
            c[Calendar.MINUTE] = minute

            if (adjustToAllowedRange(c, true)) {
                if (editingIndex <= -1) {
                    // The index in `items` and the index in `times` are found separately, because
                    // `items` holds only the upcoming subset.
                    val targetIndex = items.indexOfFirst { it.after(c) }.let { if (it <= -1) items.size else it }
                    add(targetIndex, c)

                    val absoluteTargetIndex = times.indexOfFirst { it.after(c) }.let { if (it <= -1) times.size else it }
                    times.add(absoluteTargetIndex, c)

                    // Listeners receive the index in `times`, not the row position.
                    Event("cmdScheduledTimeAdded", index = absoluteTargetIndex, item = c).post(0L)
                    return@let
                }

                // The edited Calendar is the same object in items and times, so setting its fields
                // above already changed both lists. Here it is moved so both lists stay in order,
                // and the listener moves its copy the same way.
                remove(editingIndex)
                val targetIndex = items.indexOfFirst { it.after(c) }.let { if (it <= -1) items.size else it }
                add(targetIndex, c)
                editingIndex = targetIndex

                // The entry is found by identity, because its fields already hold the new time and
                // a value search would not find its old slot.
                val absoluteIndex = times.indexOfFirst { it === c }
                times.removeAt(absoluteIndex)
                val absoluteTargetIndex = times.indexOfFirst { it.after(c) }.let { if (it <= -1) times.size else it }
                times.add(absoluteTargetIndex, c)

                Event("cmdScheduledTimeRemoved", index = absoluteIndex, item = c).post(0L)
                Event("cmdScheduledTimeAdded", index = absoluteTargetIndex, item = c).post(0L)
            } else if (editingIndex > -1) {
                // The date set just before is undone too.
                c.timeInMillis = editingTimeInMillis
                // Redraws the row after the time has been restored.
                update(editingIndex)
            }
        }
    }

    override fun onDateSet(view: DatePicker?, year: Int, month: Int, dayOfMonth: Int) {
        editingTime?.let { c ->
            c.set(year, month, dayOfMonth)

            if (adjustToAllowedRange(c, false) && editingIndex > -1) {
                update(editingIndex)
            }
        }
    }

    /**
     * A single `now` is used for the whole filter, so every entry is compared against the same
     * instant.
     */
    override fun loadItems() = Calendar.getInstance().let { now -> times.filter { Design.isUpcoming(it.time, now) } }

    inner class ViewHolder(v: View) : ItemViewHolder(v, true) {
        val labelView: TextView = v.findViewById(R.id.tvLabel)
        val timeView: TextView = v.findViewById(R.id.tvTime)
        val deleteButton: View = v.findViewById<View>(R.id.bDelete).also { scheduler.cell.delete.set(it) }.also {
            setClickAction(it) { idx ->
                val target = items[idx]
                // The entry is removed from `times` first, by identity, so the posted index is its
                // position in the full list.
                val absoluteIndex = times.indexOfFirst { t -> t === target }
                times.removeAt(absoluteIndex)
                remove(idx)?.also {
                    Event("cmdScheduledTimeRemoved", index = absoluteIndex, item = it).post(0L)
                }
            }
        }

        override fun bind(position: Int, item: Calendar) {
            labelView.text = R.plurals.p_your_posts_will_be_sent_on.pluralString(postsCount)
            timeView.text = Design.formatDateTime(item.time, true)
            // INVISIBLE rather than GONE keeps the row layout unchanged for times that have
            // passed, which can no longer be deleted.
            deleteButton.visibility = if (!item.after(Calendar.getInstance())) View.INVISIBLE else View.VISIBLE
        }

    }

}
