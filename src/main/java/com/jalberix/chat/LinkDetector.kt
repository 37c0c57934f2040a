/*
 * Finds web addresses in message text with the platform's WEB_URL pattern and makes them
 * clickable. findLinks returns every match in text order, with its start offset and exclusive end
 * offset. linkify wraps each of those ranges of the same text in a URLSpan.
 */
package com.jalberix.chat

import android.text.SpannableString
import android.text.Spanned
import android.text.style.URLSpan
import android.util.Patterns

object LinkDetector {

    fun findLinks(text: String): List<TextLink> {
        val links = mutableListOf<TextLink>()
        val matcher = Patterns.WEB_URL.matcher(text)
        while (matcher.find()) {
            links.add(TextLink(matcher.group(), matcher.start(), matcher.end()))
        }
        return links
    }

    /**
     * Each link opens in the browser; a link written without a scheme gets http.
     */
    fun linkify(text: String, links: List<TextLink>): CharSequence {
        val spannable = SpannableString(text)
        for (link in links) {
            val url = if (link.linkText.contains("://")) link.linkText else "http://" + link.linkText
            spannable.setSpan(URLSpan(url), link.start, link.end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        }
        return spannable
    }
}
