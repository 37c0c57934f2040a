/*
 * Maps an attachment type to a string resource id, or null.
 */
package com.jalberix.chat.attachment

import android.support.annotation.StringRes

interface LabelConverter {
    @StringRes
    fun convert(type: AttachmentType): Int?
}
