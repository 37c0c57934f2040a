/*
 * Base for settings screens that show the subclass's getItems() list in a vertical RecyclerView.
 * onCreateView wires a new SettingsAdapter each time the view is created. On back, save and
 * validateSchedule act as hooks that can keep the screen open. createTransaction gives child
 * screens a horizontal slide in both directions.
 */
package com.jalberix.wiatag.ui.settings.base

import android.os.Bundle
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.bluelinelabs.conductor.Controller
import com.bluelinelabs.conductor.RouterTransaction
import com.bluelinelabs.conductor.changehandler.HorizontalChangeHandler
import com.gammagps.gammatag.R
import com.jalberix.wiatag.ui.BaseController
import com.jalberix.wiatag.ui.items.SettingsAdapter
import com.jalberix.wiatag.ui.items.base.SettingsItem

abstract class BaseSettingsController(args: Bundle? = null) : BaseController(args) {

    protected var recyclerView: RecyclerView? = null
        private set

    protected var adapter: SettingsAdapter<SettingsItem>? = null

    // Items shown in the settings list
    protected abstract fun getItems(): ArrayList<SettingsItem>

    override fun createView(inflater: LayoutInflater, container: ViewGroup): View {
        return inflater.inflate(R.layout.controller_settings_main, container, false)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup): View {
        val view = super.onCreateView(inflater, container)

        // The inflated layout must contain recycler_view; the non-null cast throws if it is
        // absent.
        recyclerView = view.findViewById(R.id.recycler_view) as RecyclerView
        recyclerView?.setHasFixedSize(false)
        recyclerView?.layoutManager = LinearLayoutManager(view.context)

        // getItems runs once per view creation, so subclasses can rebuild item state there.
        adapter = SettingsAdapter(getItems())
        recyclerView?.adapter = adapter

        return view
    }

    // Run when the user leaves the screen with back; false keeps the screen open
    protected open fun save(): Boolean = true

    protected open fun validateSchedule(): Boolean = true

    override fun handleBack(): Boolean {
        // Short-circuits: validateSchedule runs only after save returns true; either returning
        // false consumes back and keeps the screen.
        if (!save() || !validateSchedule()) return true
        return super.handleBack()
    }

    // Router transaction for the controller with horizontal change handlers
    protected fun createTransaction(controller: Controller): RouterTransaction {
        // The same handler type is used for push and pop, so the screen slides horizontally on
        // entry and exit.
        return RouterTransaction.with(controller)
            .popChangeHandler(HorizontalChangeHandler())
            .pushChangeHandler(HorizontalChangeHandler())
    }
}
