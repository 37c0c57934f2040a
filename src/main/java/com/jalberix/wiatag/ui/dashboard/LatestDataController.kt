/*
 * Shows the latest stored location as a list of statistic rows and keeps it current while
 * attached. onCreateView() builds one row per enabled statistic and tags it with its index.
 * onAttach() loads the newest location, subscribes to new ones and starts a five-second refresh
 * loop, and all three feed refreshStatistics(). That method keeps the newest entity with a
 * location in lastLocation and redraws every row from it through the handler made in
 * onCreateView(). onDetach() unsubscribes and stops the loop.
 */
package com.jalberix.wiatag.ui.dashboard

import android.content.Context
import android.os.Handler
import android.support.v7.widget.AppCompatDrawableManager
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.bluelinelabs.conductor.Controller
import com.bluelinelabs.conductor.RouterTransaction
import com.gammagps.gammatag.R
import com.jalberix.wiatag.ResourceIds
import com.jalberix.wiatag.core.model.LocationEntity
import com.jalberix.wiatag.core.storage.LocationDatabase
import com.jalberix.wiatag.core.storage.LocationListener
import com.jalberix.wiatag.core.util.DeviceUtils
import com.jalberix.wiatag.ui.datacollection.StatisticsScreen
import com.jalberix.wiatag.util.AnalyticsHelper
import com.jalberix.wiatag.util.AppUtils
import com.jalberix.wiatag.util.prefs.SettingsStore

class LatestDataController : Controller() {
    private lateinit var databaseListener: LocationListener
    private lateinit var handler: Handler
    /**
     * Survives refreshes that bring no entity, so the timer redraws the last known values instead
     * of blanking them.
     */
    private var lastLocation: LocationEntity? = null
    private val refreshIntervalMs = 5_000L
    /**
     * One Refresher instance is both posted and removed, so removeCallbacks() in onDetach()
     * matches what onAttach() posted.
     */
    private var refreshTask: Runnable = Refresher()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup): View {
        val view = inflater.inflate(R.layout.controller_latest_data, container, false)
        handler = Handler()

        // The edit button shows only when SettingsStore grants admin level 2. It pushes
        // StatisticsScreen on the host controller's router, not on this page's pager router.
        if(SettingsStore.isAdminAccessGranted(activity, 2)){
            val editButton = view.findViewById<ImageView>(ResourceIds.Id.editLatestDataButton)
            editButton.visibility = View.VISIBLE
            editButton.setOnClickListener(object: View.OnClickListener {
                override fun onClick(v: View?) {
                    targetController?.router?.pushController(RouterTransaction.with(StatisticsScreen()).popChangeHandler(com.bluelinelabs.conductor.changehandler.HorizontalChangeHandler()).pushChangeHandler(com.bluelinelabs.conductor.changehandler.HorizontalChangeHandler()))
                    AnalyticsHelper.logCustomEvent("Edit latest data from main screen")
                }
            })
        } else {
            view.findViewById<ImageView>(ResourceIds.Id.editLatestDataButton).visibility = View.INVISIBLE
        }


        val icons = resources?.obtainTypedArray(R.array.latest_data_icons)
        val values = resources?.getStringArray(R.array.latest_data_values)

        val visibleBits = SettingsStore.getSetting(activity, "visible_statistics").toInt()

        if(values!=null) {
            // Only the first four statistics enabled in the bit mask get a row
            var visibleCount = 0
            val visibleElements = ArrayList<Int>()
            for (i in values.indices) {
                if (DeviceUtils.isBitSet(visibleBits, i)) {
                    // For example, with indices 0, 1, 2, 3 and 5 enabled, rows are built for 0 to
                    // 3 only.
                    if (visibleCount < 4) {
                        visibleElements.add(i)
                    }
                    visibleCount++
                }
            }

            for (i in visibleElements) {
                addStatisticRow(view, icons?.getResourceId(i, 0), values[i], i)
            }
        }

        // The TypedArray is released only after every row has read its icon id.
        icons?.recycle()

        return view
    }

    override fun onDestroyView(view: View) {
        super.onDestroyView(view)
        // Passing null drops every pending runnable, which ends the Refresher loop started in onAttach().
        handler.removeCallbacksAndMessages(null)
    }

    override fun onAttach(view: View) {
        super.onAttach(view)
        // A new listener is made on each onAttach(), and onDetach() removes that same instance.
        databaseListener = object : LocationListener() {
            override fun onLocation(entity: LocationEntity?) {
                refreshStatistics(entity)
            }
        }

        // This one-shot read shows data at once rather than waiting for the next location or the
        // first timer tick.
        LocationDatabase.getInstance(activity).getLatestLocation(object : LocationDatabase.SingleLocationCallback {
            override fun onLocation(location: LocationEntity?) {
                refreshStatistics(location)
            }
        })

        LocationDatabase
                .getInstance(activity)
                .addListener(databaseListener)
        handler.postDelayed(refreshTask, refreshIntervalMs)

    }

    override fun onDetach(view: View) {
        super.onDetach(view)
        // onAttach() starts the loop again.
        handler.removeCallbacks(refreshTask)
        LocationDatabase
                .getInstance(activity)
                .removeListener(databaseListener)
    }

    private fun refreshStatistics(entity: LocationEntity? = null) {
        // An entity without a location, or the null passed by Refresher, leaves the previous
        // lastLocation in place.
        if (entity != null && entity.location != null) {
            lastLocation = entity
        }

        // Handler() was created in onCreateView() on that thread's looper, so the view update runs there
        // whichever thread delivered the location.
        handler.post {
            val statisticsContainer = view?.findViewById<LinearLayout>(ResourceIds.Id.statisticsContainer)

            // After the view is destroyed, view is null, the count falls to 0 and the posted
            // update does nothing.
            val statisticsCount = statisticsContainer?.childCount ?: 0
            for (i in 0 until statisticsCount) {
                val child = statisticsContainer?.getChildAt(i)
                var value : String? = null
                if(lastLocation != null) {
                    // The tag is the statistic index set in addStatisticRow(), which selects the
                    // field AppUtils formats; a row without an Int tag shows the unknown value.
                    val index = child?.tag as? Int
                    value = if (index != null) {
                        AppUtils.formatLocationField(activity, lastLocation, index)
                    } else {
                        resources?.getString(R.string.unknown_value)
                    }
                } else {
                    value = resources?.getString(R.string.unknown_value)
                }

                val text = child?.findViewById<TextView>(R.id.statistic_value)
                text?.text = value
            }
        }
    }

    private inner class Refresher : Runnable {
        /**
         * Calling refreshStatistics() with no entity redraws from lastLocation every five seconds.
         */
        override fun run() {
            refreshStatistics()
            // The loop keeps going until onDetach() or onDestroyView() clears it.
            handler.postDelayed(refreshTask, refreshIntervalMs)
        }
    }

    private fun addStatisticRow(view: View, iconId: Int?, text: String?, index: Int)
    {
        val context = activity
        val inflater: LayoutInflater = LayoutInflater.from(context)
        // The row is inflated without a parent, so the root's XML layout params are dropped and
        // full-width params are set by hand.
        val statisticView = inflater.inflate(R.layout.view_latest_data_row, null)
        val lp = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT)
        statisticView.layoutParams = lp

        if (iconId != null) {
            (statisticView.findViewById<ImageView>(R.id.statistic_icon)).setImageDrawable(AppCompatDrawableManager.get().getDrawable(context as Context, iconId))
        }

        (statisticView.findViewById<TextView>(R.id.statistic_name)).text = text

        // refreshStatistics() reads this tag to know which field the row shows.
        statisticView.tag = index
        val statisticsContainer = view.findViewById<LinearLayout>(ResourceIds.Id.statisticsContainer)
        statisticsContainer.addView(statisticView)
    }
}
