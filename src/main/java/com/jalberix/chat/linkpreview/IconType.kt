package com.jalberix.chat.linkpreview

/**
 * Link rel values searched for favicons, in order of preference.
 */
enum class IconType(val key: String) {
    ICON("icon"),
    APPLE_TOUCH("apple-touch-icon")
}
