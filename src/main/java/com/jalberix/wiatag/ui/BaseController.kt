package com.jalberix.wiatag.ui

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.bluelinelabs.conductor.Controller
import com.jalberix.wiatag.ResourceIds

/**
 * Fills an optional header_title TextView with getTitle(). Layouts without that view are returned
 * unchanged.
 */
abstract class BaseController @JvmOverloads constructor(args: Bundle? = null) : Controller(args) {

    init {
        // Runs once each view has been created and set, so getView() already returns it in the hooks.
        addLifecycleListener(object : LifecycleListener() {
            override fun postCreateView(controller: Controller, view: View) {
                bindViews(view)
                onViewCreated(view)
            }
        })
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup): View {
        val view = createView(inflater, container)
        val headerTitleView = view.findViewById<TextView>(ResourceIds.Id.header_title)
        if (headerTitleView != null) {
            headerTitleView.text = getTitle()
        }

        return view
    }

    override fun onRestoreInstanceState(savedInstanceState: Bundle) {
        super.onRestoreInstanceState(savedInstanceState)
        onCreate(savedInstanceState)
    }

    /**
     * Called with the saved state when the controller is restored from it.
     */
    protected open fun onCreate(savedInstanceState: Bundle) {
    }

    /**
     * Called once the view is created, to look up its views and set their listeners.
     */
    protected open fun bindViews(view: View) {
    }

    /**
     * Called once the view is created, after bindViews.
     */
    protected open fun onViewCreated(view: View) {
    }

    /**
     * Called from onCreateView, before the view is returned.
     */
    protected abstract fun getTitle(): String?

    protected abstract fun createView(inflater: LayoutInflater, container: ViewGroup): View
}
