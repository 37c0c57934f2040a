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

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup): View {
        val view = createView(inflater, container)
        val headerTitleView = view.findViewById<TextView>(ResourceIds.Id.header_title)
        if (headerTitleView != null) {
            headerTitleView.text = getTitle()
        }

        return view
    }

    /**
     * Called from onCreateView, before the view is returned.
     */
    protected abstract fun getTitle(): String

    protected abstract fun createView(inflater: LayoutInflater, container: ViewGroup): View
}
