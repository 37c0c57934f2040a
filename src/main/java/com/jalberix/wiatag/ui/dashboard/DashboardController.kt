package com.jalberix.wiatag.ui.dashboard

import com.a.a.c.a_2
import com.a.a.d
import com.a.a.h
import com.a.a.i
import com.jalberix.wiatag.util.SettingsStore

/**
 * Shows zero, one or two pages depending on whether a valid current status exists and whether any
 * statistics are enabled.
 */
class DashboardController(private val controller: d) : a_2(controller) {

    private val hasCurrentStatus: Boolean
    private val showStatistics: Boolean

    init {
       val current = SettingsStore.getSetting(controller.h(), "current_status").toInt()
       val statuses = SettingsStore.getStatuses(controller.h())
       // A stored -1 means no status is selected; a stored index must also fall inside the saved
       // status list.
       hasCurrentStatus = current != -1 && current < statuses.size
       // "visible_statistics" is a bit mask, so any positive mask turns the statistics page on.
       showStatistics = SettingsStore.getSetting(controller.h(), "visible_statistics").toInt() > 0
    }

    override fun a(router: h, pCurrentPosition: Int) {
        router.c(i.a(createPage(pCurrentPosition)))
    }

    override fun b(): Int {
        return when {
            // Result is 2 with both flags, 1 with either flag alone, and 0 with neither.
            hasCurrentStatus && showStatistics -> 2
            hasCurrentStatus && !showStatistics -> 1
            showStatistics -> 1
            else -> 0
        }
    }

    private fun createPage(position: Int): d {

        // With two pages, position 0 is latest data and position 1 is statuses; with one page the
        // flag that is set picks it; zero falls back to latest data.
        val page = when {
            b() == 2 && position == 0 -> LatestDataController()
            b() == 2 && position == 1 -> StatusesController()
            b() == 1 && hasCurrentStatus -> StatusesController()
            b() == 1 && showStatistics -> LatestDataController()
            else -> LatestDataController()
        }

        page.a(controller)
        return page
    }
}
