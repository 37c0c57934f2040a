package com.jalberix.wiatag.ui

import kotlin.properties.ReadOnlyProperty
import kotlin.reflect.KProperty

internal class LazyValue<in T, out V>(private val initializer: (T, KProperty<*>) -> V) : ReadOnlyProperty<T, V> {
    private var value: Any? = UninitializedMarker

    override fun getValue(thisRef: T, property: KProperty<*>): V {
        // A private marker, not null, flags the empty state. A null result is therefore cached and
        // the initializer is not rerun.
        if (value == UninitializedMarker) {
            value = initializer(thisRef, property)
        }
        @Suppress("UNCHECKED_CAST")
        return value as V
    }

    // Stands for a value that has not been computed yet
    private object UninitializedMarker
}
