/*
 * Base for the picker's image fragments. It holds the cursor and position pushed in by
 * updateContent, caches child views by id for the current view, and resolves the theme's action
 * bar height when first needed. Subclasses override updateContent to draw the data and
 * onAttachContext to reach their host once, whichever onAttach variant the platform calls.
 * onDestroyView empties the view cache so a recreated view never gets stale lookups.
 */
package com.jalberix.picker.base

import android.app.Activity
import android.content.Context
import android.database.Cursor
import android.support.v4.app.Fragment
import android.util.TypedValue
import android.view.View
import com.jalberix.picker.R
import java.util.HashMap

abstract class BaseImageFragment : Fragment() {
    private var cursor: Cursor? = null
    private var position: Int = 0
    private var viewCache: HashMap<Int, View?>? = null
    /**
     * Computed on first read, which needs an attached activity, and kept for the fragment's
     * lifetime; 0 when the theme does not resolve actionBarSize.
     */
    protected val actionBarSize: Int by lazy { ActionBarSizeLookup().computeActionBarSize() }

    protected fun getCursor(): Cursor? {
        return cursor
    }

    protected fun getPosition(): Int {
        return position
    }

    /**
     * Overrides should call super so that getCursor and getPosition match what is shown.
     */
    open fun updateContent(cursor: Cursor, position: Int = 0) {
        this.cursor = cursor
        this.position = position
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // With an activity host, super has called onAttach(Activity), which ran it already.
        if (activity == null) onAttachContext(context)
    }

    override fun onAttach(activity: Activity) {
        super.onAttach(activity)
        onAttachContext(activity)
    }

    fun requireView(): View {
        return view ?: throw IllegalStateException("Fragment $this has no view")
    }

    open fun clearViewCache() {
        viewCache?.clear()
    }

    protected open fun onAttachContext(context: Context) {
    }

    // Looks up views by id once and keeps them until the view is destroyed
    open fun findCachedView(id: Int): View? {
        // A hit returns at once. A miss, including a cached null, searches the current view again,
        // so ids not yet inflated are retried later. With no view, nothing is stored and null is
        // returned.
        val cache = viewCache ?: HashMap<Int, View?>().also { viewCache = it }

        var result: View? = cache[id]
        if (result == null) {
            view?.let {
                result = it.findViewById(id)
                cache[id] = result
            }
        }

        return result
    }

    private inner class ActionBarSizeLookup() {
        fun computeActionBarSize(): Int {
            val tv = TypedValue()
            val attribute = R.attr.actionBarSize
            if (activity!!.theme.resolveAttribute(attribute, tv, true)) {
                val data = tv.data
                return TypedValue.complexToDimensionPixelSize(data, resources.displayMetrics)
            }
            return 0
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        clearViewCache()
    }
}
