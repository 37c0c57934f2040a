/*
 * Builds the dashboard's pages from two settings read once at construction: a valid current status
 * adds a status page and a nonzero statistics setting adds a latest-data page, so a settings
 * change only shows with a new adapter.
 */
package com.jalberix.wiatag.ui.dashboard

import com.bluelinelabs.conductor.Controller
import com.bluelinelabs.conductor.Router
import com.bluelinelabs.conductor.RouterTransaction
import com.bluelinelabs.conductor.support.RouterPagerAdapter
import com.jalberix.wiatag.util.prefs.SettingsStore

class DashboardPagerAdapter(private val controller: Controller) : RouterPagerAdapter(controller) {

    private val hasCurrentStatus: Boolean
    private val showStatistics: Boolean

    init {
       val current = SettingsStore.getSetting(controller.applicationContext, "current_status").toInt()
       val statuses = SettingsStore.getStatuses(controller.applicationContext)
       // A stored index of 3 with three statuses fails the size check, so there is no status page.
       hasCurrentStatus = current != -1 && current < statuses.size
       showStatistics = SettingsStore.getSetting(controller.applicationContext, "visible_statistics").toInt() > 0
    }

    override fun configureRouter(router: Router, position: Int) {
        router.setRoot(RouterTransaction.with(createPage(position)))
    }

    override fun getCount(): Int {
        return when {
            hasCurrentStatus && showStatistics -> 2
            hasCurrentStatus && !showStatistics -> 1
            showStatistics -> 1
            else -> 0
        }
    }

    /**
     * With two pages, latest data is first and statuses second; with one page, whichever flag is
     * set picks it.
     */
    private fun createPage(position: Int): Controller {

        val page = when {
            getCount() == 2 && position == 0 -> LatestDataController()
            getCount() == 2 && position == 1 -> StatusesController()
            getCount() == 1 && hasCurrentStatus -> StatusesController()
            getCount() == 1 && showStatistics -> LatestDataController()
            else -> LatestDataController()
        }

        // Pages push their edit screens through targetController's router.
        page.setTargetController(controller)
        return page
    }
}
