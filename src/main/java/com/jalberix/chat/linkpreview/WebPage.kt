/*
 * Serializable description of a parsed page for link previews. equals, hashCode and toString are
 * written out by hand over all seven properties, including the private siteName and additionInfo.
 */
package com.jalberix.chat.linkpreview

import java.io.Serializable

class WebPage(
        val host: String,
        private val siteName: String?,
        val faviconUrl: String?,
        val title: String?,
        val description: String?,
        val contentImageUrl: String?,
        private val additionInfo: AdditionInfo? = null
) : Serializable {
    /**
     * Pages are equal only when every property matches, with null equal only to null.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if(other is WebPage) {
            return host == other.host &&
                    siteName == other.siteName &&
                    faviconUrl == other.faviconUrl &&
                    title == other.title &&
                    description == other.description &&
                    contentImageUrl == other.contentImageUrl &&
                    additionInfo == other.additionInfo
        }
        return false
    }

    /**
     * Uses the 31-multiplier hash over the same properties equals compares, with null contributing
     * 0, so equal pages hash alike.
     */
    override fun hashCode(): Int {
        var result = host.hashCode()
        result = 31 * result + (siteName?.hashCode() ?: 0)
        result = 31 * result + (faviconUrl?.hashCode() ?: 0)
        result = 31 * result + (title?.hashCode() ?: 0)
        result = 31 * result + (description?.hashCode() ?: 0)
        result = 31 * result + (contentImageUrl?.hashCode() ?: 0)
        result = 31 * result + (additionInfo?.hashCode() ?: 0)
        return result
    }

    override fun toString(): String {
        // siteName is printed under the label "name".
        return "WebPage(host=$host, name=$siteName, faviconUrl=$faviconUrl, title=$title, description=$description, contentImageUrl=$contentImageUrl, additionInfo=$additionInfo)"
    }
}
