package com.jalberix.wiatag.ui

import android.support.v7.widget.RecyclerView
import android.view.View
import kotlin.properties.ReadOnlyProperty
import kotlin.reflect.KProperty

/**
 * Fallback when a lookup returns null. The message names both the id and the property.
 */
private fun viewNotFound(id: Int, desc: KProperty<*>): Nothing =
        throw IllegalStateException("View ID $id for '${desc.name}' not found.")

/**
 * Delegate for ViewHolder properties. The view is found in itemView on first read and then cached.
 * A missing id throws IllegalStateException at that read.
 */
fun <V : View> RecyclerView.ViewHolder.bindView(id: Int):
        ReadOnlyProperty<RecyclerView.ViewHolder, V> {
    return lazyView(id, viewFinder)
}

// Looks a view up inside the holder's item view
private val RecyclerView.ViewHolder.viewFinder: RecyclerView.ViewHolder.(Int) -> View?
    get() = { itemView.findViewById(it) }

/**
 * The cast to V is unchecked, so a wrong view type fails where the property is used.
 */
@Suppress("UNCHECKED_CAST")
private fun <T, V : View> lazyView(
        id: Int,
        finder: T.(Int) -> View?
): LazyValue<T, V> =
        LazyValue({ t: T, desc -> (t.finder(id) ?: viewNotFound(id, desc)) as V })
