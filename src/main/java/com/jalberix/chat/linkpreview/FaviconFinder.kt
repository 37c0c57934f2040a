/*
 * Picks a favicon link element from an HTML head. The first IconType rel value with any matches
 * decides the candidate set. Among those, the link with the widest positive sizes value wins, and
 * otherwise the first match is returned.
 */
package com.jalberix.chat.linkpreview

import org.jsoup.nodes.Element
import org.jsoup.select.Elements

fun findFavicon(head: Element): Element? {
    val links = selectIconLinks(head)
    if (!links.isEmpty()) {
        val iconsWithSizes = links.filter { it.hasAttr("sizes") }
        return pickLargestIcon(iconsWithSizes) ?: links[0]
    }
    return null
}

private fun selectIconLinks(head: Element): Elements {
    var links = Elements()
    IconType.values().forEach {
        links = head.getElementsByAttributeValue("rel", it.key)
        // Returns at the first rel value with matches, so apple-touch-icon links are searched only
        // when no rel="icon" link exists.
        if (!links.isEmpty()) return links
    }
    return links
}

// Sizes look like "32x32"; the part before "x" is compared, and only positive widths count.
private fun pickLargestIcon(sizedLinks: List<Element>) = sizedLinks
    .mapNotNull {
        // For example, sizes "16x16" and "32x32" give widths 16 and 32, so the 32x32 link wins.
        // "any" is not a number and is dropped.
        it.attr("sizes").let { sizes ->
            when (sizes.length) {
                0 -> null
                else -> sizes.split("x", ignoreCase = true)[0].toIntOrNull()
                    ?.let { width ->
                        Pair(width, it)
                    }
            }
        }
    }
    .filter { it.first > 0 }
    .maxByOrNull { it.first }
    ?.second
