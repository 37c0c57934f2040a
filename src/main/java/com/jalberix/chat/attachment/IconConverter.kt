/*
 * Maps an attachment type to a drawable resource id, or null.
 */
package com.jalberix.chat.attachment

import android.support.annotation.DrawableRes

interface IconConverter {
    @DrawableRes
    fun convert(type: AttachmentType): Int?
}
