/*
 * Shows the settings screen that chooses how data collection starts and stops: on startup, while
 * charging, or by a weekly schedule. getItems builds the three switches. Whenever one is turned
 * on, its handler writes false to the other two keys in SettingsStore, so the switches stay
 * mutually exclusive. When scheduling is on, rebuildItems adds one row per stored ScheduleEntity
 * plus an add row to the adapter. Each add, edit or delete saves the whole list back and sends the
 * schedule broadcast, and the edit dialog reads its seven day buttons back as a bit mask.
 */
package com.jalberix.wiatag.ui.datacollection

import android.app.TimePickerDialog
import android.content.Context
import android.graphics.Typeface
import android.os.Build
import android.support.v7.app.AlertDialog
import android.text.format.DateFormat
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import com.gammagps.gammatag.R
import com.jalberix.wiatag.ReceiverRegistrar
import com.jalberix.wiatag.receivers.PowerConnectionReceiver
import com.jalberix.wiatag.ui.items.TitleItem
import com.jalberix.wiatag.ui.items.TitleSummaryIconItem
import com.jalberix.wiatag.ui.items.TitleSummaryMenuItem
import com.jalberix.wiatag.ui.items.TitleSummarySwitchItem
import com.jalberix.wiatag.ui.items.base.SettingsItem
import com.jalberix.wiatag.ui.settings.base.BaseSettingsController
import com.jalberix.wiatag.util.AppUtils
import com.jalberix.wiatag.util.model.ScheduleEntity
import com.jalberix.wiatag.util.prefs.SettingsStore
import java.util.Calendar

class ScheduleSettingsScreen : BaseSettingsController() {

    private lateinit var autoStartup: TitleSummarySwitchItem
    private lateinit var workWhileCharging: TitleSummarySwitchItem
    private lateinit var workBySchedule: TitleSummarySwitchItem

    /**
     * Rows for the stored schedules that are currently in the adapter, kept so rebuildItems can
     * remove exactly these rows before adding new ones.
     */
    private val scheduleItems = ArrayList<SettingsItem>()

    private lateinit var addScheduleItem: TitleSummaryIconItem
    /**
     * Assigned in getItems and indexed 0..6 when the dialog builds its day buttons, so the string
     * array needs at least seven entries.
     */
    private lateinit var mShortWeekDayStrings: Array<String>

    private val boldTypeface = Typeface.create("sans-serif-condensed", Typeface.BOLD)
    private val normalTypeface = Typeface.create("sans-serif-condensed", Typeface.NORMAL)

    /**
     * Day toggle buttons of the most recently built dialog. Each showScheduleDialog call
     * overwrites all seven slots, and the click handlers and collectWeekDays read this field
     * rather than a local copy.
     */
    private val dayButtons = arrayOfNulls<Button?>(7)

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup): View {

        val view = super.onCreateView(inflater, container)

        // rebuildItems reads addScheduleItem, which is lateinit and assigned in getItems. getItems
        // must therefore have run before this call, or the access throws.
        rebuildItems()

        return view
    }

    override fun getItems(): ArrayList<SettingsItem> {

        // Falls back to an empty array when resources is null, in which case building the dialog's
        // day buttons would fail on index 0.
        mShortWeekDayStrings = resources?.getStringArray(R.array.days_of_week_short) ?: emptyArray()
        addScheduleItem = TitleSummaryIconItem(
                resources?.getString(R.string.add_schedule_interval),
                R.drawable.ic_settings_add_status,
                { showScheduleDialog(null) })

        autoStartup = TitleSummarySwitchItem(
                resources?.getString(R.string.auto_startup),
                "auto_startup",
                { resources?.getString(R.string.auto_startup_description) },
                { state ->
                    if (state) {
                        // Turning auto startup on switches scheduling off, drops the schedule rows
                        // from the list and broadcasts the change.
                        SettingsStore.setSetting(activity, "work_by_schedule", false.toString())
                        rebuildItems()
                        AppUtils.sendScheduleBroadcast(activity)

                        SettingsStore.setSetting(activity, "work_while_charging", false.toString())
                        // Receiver errors are printed and ignored, so the stored settings and the
                        // list refresh still happen.
                        try {
                            AppUtils.setComponentEnabled(activity, PowerConnectionReceiver::class.java, false)
                            ReceiverRegistrar.unregisterPowerReceiver(activity)
                        } catch (e: Exception) {
                            e.printStackTrace()
                        }

                        // Redraws the rows after the other switches' stored values were changed
                        // underneath them.
                        adapter?.notifyDataSetChanged()
                    }
                })

        workWhileCharging = TitleSummarySwitchItem(
                resources?.getString(R.string.work_while_charging),
                "work_while_charging",
                { resources?.getString(R.string.work_while_charging_description) },
                { state ->

                    val oldState = SettingsStore.getSetting(activity, "work_while_charging").toBoolean()

                    try {
                        AppUtils.setComponentEnabled(activity, PowerConnectionReceiver::class.java, state)

                        if (oldState) {
                            ReceiverRegistrar.registerPowerReceiver(activity)
                        } else {
                            ReceiverRegistrar.unregisterPowerReceiver(activity)
                        }
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }

                    // Only the on state clears the other two modes. Turning charging mode off
                    // leaves them as they are.
                    if (state) {
                        SettingsStore.setSetting(activity, "auto_startup", false.toString())
                        SettingsStore.setSetting(activity, "work_by_schedule", false.toString())
                        rebuildItems()
                        AppUtils.sendScheduleBroadcast(activity)
                        adapter?.notifyDataSetChanged()
                    }
                })

        // Unlike the other two switches, this one rebuilds the rows and broadcasts on both on and
        // off, so the schedule rows appear or disappear with the switch.
        workBySchedule = TitleSummarySwitchItem(
                resources?.getString(R.string.work_by_schedule),
                "work_by_schedule",
                { resources?.getString(R.string.work_by_schedule_description) },
                { state ->
                    rebuildItems()
                    AppUtils.sendScheduleBroadcast(activity)

                    // Enabling the schedule turns off auto startup and charging mode, including
                    // the power receiver component, mirroring the other two handlers.
                    if (state) {
                        SettingsStore.setSetting(activity, "auto_startup", false.toString())
                        SettingsStore.setSetting(activity, "work_while_charging", false.toString())

                        try {
                            AppUtils.setComponentEnabled(activity, PowerConnectionReceiver::class.java, false)
                            ReceiverRegistrar.unregisterPowerReceiver(activity)
                        } catch (e: Exception) {
                            e.printStackTrace()
                        }

                        adapter?.notifyDataSetChanged()
                    }
                })

        return arrayListOf(
                TitleItem(resources?.getString(R.string.start_stop_by_event)),
                autoStartup,
                workWhileCharging,
                workBySchedule)
    }

    override fun getTitle(): String? = resources?.getString(R.string.start_stop_by_event)

    /**
     * A schedule mode with no intervals is switched off in storage before the base check runs. A
     * missing setting counts as false.
     */
    override fun validateSchedule(): Boolean {
        val scheduleEntities = SettingsStore.getSchedules(activity)
        val scheduleEnabled = SettingsStore.getSetting(activity, "work_by_schedule")?.toBoolean() ?: false
        // For example, work_by_schedule "true" with an empty list is rewritten to "false". With at
        // least one entry it is left on.
        if (scheduleEnabled && scheduleEntities.size == 0) {
            SettingsStore.setSetting(activity, "work_by_schedule", false.toString())
        }
        return super.validateSchedule()
    }

    private fun rebuildItems() {
        // Always strips the previous schedule rows and the add row first, so calling this
        // repeatedly never duplicates them, even when scheduling is now off.
        adapter?.removeAll(scheduleItems + addScheduleItem)

        val state = SettingsStore.getSetting(activity, "work_by_schedule").toBoolean()
        if (state) {
            // The stale list is cleared only in the on branch. In the off branch it stays
            // populated, but its rows are already out of the adapter.
            scheduleItems.clear()
            SettingsStore.getSchedules(activity).forEach { scheduleEntity ->

                val weekDays = scheduleEntity.weekDays
                val weekDayStrings = resources?.getStringArray(R.array.days_of_week_short) ?: emptyArray()
                val daysOutputValue = StringBuilder()
                (0..6).filter { AppUtils.isBitSet(weekDays, it) }.forEach {
                    daysOutputValue.append(weekDayStrings[it])
                    daysOutputValue.append(" ")
                }

                val time: String = scheduleEntity.time
                val operationsMap = mapOf(
                        (resources?.getString(R.string.edit) ?: "edit") to { showScheduleDialog(scheduleEntity) },
                        (resources?.getString(R.string.delete) ?: "delete") to {
                            val items = SettingsStore.getSchedules(activity)
                            items.remove(scheduleEntity)
                            SettingsStore.saveSchedules(activity, items)
                            rebuildItems()
                            AppUtils.sendScheduleBroadcast(activity)
                        })
                // Each row is titled with the stored "from-to" text, for example "9:00-17:30", and
                // offers edit and delete in its menu.
                scheduleItems.add(TitleSummaryMenuItem(time, operationsMap, { daysOutputValue.toString().trim() }))
            }
            adapter?.addAll(scheduleItems + addScheduleItem)
        }
    }

    private fun collectWeekDays(): Int {
        var weekDays = 0
        // A missing button counts as an unset day. Index i of dayButtons maps to bit i, the same
        // mapping rebuildItems uses for display.
        dayButtons.forEachIndexed { i, button -> weekDays = AppUtils.setBit(weekDays, i, button?.isActivated ?: false) }
        return weekDays
    }

    /**
     * Returns today at 00:00:00.000, so two of these differ only by the hour and minute set later,
     * and the OK check compares time of day alone.
     */
    private fun newDayCalendar(): Calendar {
        val calendar = Calendar.getInstance()
        calendar.set(Calendar.HOUR_OF_DAY, 0)
        calendar.set(Calendar.MINUTE, 0)
        calendar.set(Calendar.SECOND, 0)
        calendar.set(Calendar.MILLISECOND, 0)
        return calendar
    }

    private fun showScheduleDialog(scheduleEntity: ScheduleEntity?) {

        val fromCalendar = newDayCalendar()
        val toCalendar = newDayCalendar()

        val builder = AlertDialog.Builder(activity as Context)
        builder.apply {

            val view = activity?.layoutInflater?.inflate(R.layout.view_schedule_picker, null)

            val fromView = view?.findViewById<View>(R.id.schedule_from) as TextView
            val toView = view.findViewById<View>(R.id.schedule_to) as TextView
            val weekDaysView = view.findViewById<View>(R.id.repeat_days) as LinearLayout

            // Creates fresh buttons on every dialog, replacing the ones kept from any earlier
            // dialog.
            for (i in 0..6) {
                val button = LayoutInflater.from(activity).inflate(R.layout.day_button, weekDaysView, false) as Button
                button.text = mShortWeekDayStrings[i]
                weekDaysView.addView(button)
                dayButtons[i] = button
            }
            for (i in 0..6) {
                dayButtons[i]?.setOnClickListener {
                    if (dayButtons[i]!!.isActivated) {
                        deactivateDayButton(i)
                    } else {
                        activateDayButton(i)
                    }
                }
            }
            builder.setView(view)
            val dialog = builder.create()

            fromView.setOnClickListener {
                // Seeds the picker from the displayed text, which must have the form "H:mm".
                // Without a colon, index 1 does not exist.
                val currentFromTime = fromView.text.toString().split(":").dropLastWhile { it.isEmpty() }.toTypedArray()
                val fromHour = Integer.valueOf(currentFromTime[0])
                val fromMinute = Integer.valueOf(currentFromTime[1])
                val fromPickerDialog = TimePickerDialog(activity, R.style.TimePickerDialogStyle, { fromPicker, hourOfDay, minute ->

                    val fromTime = hourOfDay.toString() + ":" + if (minute < 10) "0" + minute else minute.toString()
                    fromView.text = fromTime

                    // Keeps fromCalendar in step with the shown text, because the OK check reads
                    // the calendars rather than the text.
                    fromCalendar.set(Calendar.HOUR_OF_DAY, fromPicker.currentHour)
                    fromCalendar.set(Calendar.MINUTE, fromPicker.currentMinute)

                }, fromHour, fromMinute, DateFormat.is24HourFormat(activity))

                fromPickerDialog.show()
            }
            toView.setOnClickListener {
                val currentToTime = toView.text.toString().split(":").dropLastWhile { it.isEmpty() }.toTypedArray()
                val toHour = Integer.valueOf(currentToTime[0])
                val toMinute = Integer.valueOf(currentToTime[1])
                val toPickerDialog = TimePickerDialog(activity, R.style.TimePickerDialogStyle, { toPicker, hourOfDay, minute ->

                    val toTime = hourOfDay.toString() + ":" + if (minute < 10) "0" + minute else minute.toString()
                    toView.text = toTime

                    // Same sync for the end time. For a new entry both calendars stay at midnight
                    // until a time is picked, so OK is rejected until the end time is set later
                    // than the start.
                    toCalendar.set(Calendar.HOUR_OF_DAY, toPicker.currentHour)
                    toCalendar.set(Calendar.MINUTE, toPicker.currentMinute)
                }, toHour, toMinute, DateFormat.is24HourFormat(activity))

                toPickerDialog.show()
            }

            view.findViewById<View>(R.id.cancel).setOnClickListener { dialog.cancel() }
            view.findViewById<View>(R.id.ok).setOnClickListener {

                val weekDays = collectWeekDays()

                // The interval must end after it starts (minute precision) and cover at least one day
                if (!(toCalendar.timeInMillis / 60000 > fromCalendar.timeInMillis / 60000) || weekDays == 0) {
                    // Rejects the input by shaking the dialog view and leaves it open.
                    AppUtils.shakeView(activity, view)
                    return@setOnClickListener
                }

                // Stores the displayed texts, not the calendars, for example "8:00" and "16:30"
                // become "8:00-16:30".
                val scheduleTime = fromView.text.toString() + "-" + toView.text.toString()
                val items = SettingsStore.getSchedules(activity)
                var createDate = System.currentTimeMillis()
                // When editing, the old entry is dropped from the freshly loaded list and its
                // createDate carries over to the replacement.
                if (scheduleEntity != null) {
                    items.remove(scheduleEntity)
                    createDate = scheduleEntity.createDate
                }
                items.add(ScheduleEntity(scheduleTime, weekDays, createDate))

                SettingsStore.saveSchedules(activity, items)
                // Saves before rebuilding, because rebuildItems reads the schedules back from
                // SettingsStore.
                rebuildItems()
                AppUtils.sendScheduleBroadcast(activity)
                dialog.cancel()
            }

            if (scheduleEntity != null) {
                // Splits the stored "from-to" text into its two halves to prefill the dialog.
                val time = scheduleEntity.time.split("-").dropLastWhile { it.isEmpty() }.toTypedArray()
                val from = time[0]
                val to = time[1]

                fromView.text = from
                toView.text = to

                val weekDays = scheduleEntity.weekDays
                (0..6).filter { AppUtils.isBitSet(weekDays, it) }.forEach { activateDayButton(it) }

                // Loads the stored times into the calendars as well, so pressing OK on an
                // unchanged entry passes the ordering check.
                from.split(":").dropLastWhile { it.isEmpty() }.toTypedArray().apply {
                    fromCalendar.set(Calendar.HOUR_OF_DAY, Integer.valueOf(get(0)))
                    fromCalendar.set(Calendar.MINUTE, Integer.valueOf(get(1)))
                }

                to.split(":").dropLastWhile { it.isEmpty() }.toTypedArray().apply {
                    toCalendar.set(Calendar.HOUR_OF_DAY, Integer.valueOf(get(0)))
                    toCalendar.set(Calendar.MINUTE, Integer.valueOf(get(1)))
                }
            }
            dialog.show()
        }
    }

    @Suppress("DEPRECATION")
    private fun deactivateDayButton(i: Int) {
        val button = dayButtons[i]
        button?.isActivated = false
        button?.setTextColor(resources?.getColor(R.color.color_day_button_normal) ?: 0)
        // Only before Lollipop does the typeface change with the state. On later versions only the
        // text color marks it.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            button?.typeface = boldTypeface
        }
    }

    @Suppress("DEPRECATION")
    private fun activateDayButton(i: Int) {
        val button = dayButtons[i]
        button?.isActivated = true
        button?.setTextColor(resources?.getColor(R.color.color_day_button_pressed) ?: 0)
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            button?.typeface = normalTypeface
        }
    }
}
