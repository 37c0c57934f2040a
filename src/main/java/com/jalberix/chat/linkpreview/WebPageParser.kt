/*
 * Downloads a link with Jsoup and turns its head metadata into a WebPage wrapped in a
 * ParseResponse. parse reads Open Graph meta tags for site name, title, description and image, and
 * gets the favicon through findFavicon. Any exception is caught, and the response then carries
 * only a code chosen by the exception's type.
 */
package com.jalberix.chat.linkpreview

import com.jalberix.chat.linkpreview.transport.ParseResponse
import java.net.MalformedURLException
import java.net.URL
import java.util.concurrent.TimeoutException
import org.jsoup.Jsoup
import org.jsoup.nodes.Document
import org.jsoup.nodes.Element

class WebPageParser(private val link: String, private val parseFullInfo: Boolean = false) {
    fun parse(): ParseResponse = try {
        val url = if(link.startsWith("http")) link else "http://$link"
        // Blocks on the network until the page has downloaded.
        val doc = Jsoup.connect(url).get()
        val head = doc.head()
        val host = URL(url).host
        val siteName = getSiteName(head)
        val faviconUrl = findFaviconUrl(head)
        val title = getTitle(head, doc)
        val description = getDescription(head)
        val contentImageUrl = getImageUrl(head)
        val webPage = WebPage(host, siteName, faviconUrl, title, description, contentImageUrl)
        ParseResponse(webPage)
    }
    catch (e: Exception) {
        // Exception types not listed here map to the fail code.
        when(e) {
            is MalformedURLException -> ParseResponse(responseCode = ParseResponse.getSuccessCode())
            is TimeoutException -> ParseResponse(responseCode = ParseResponse.getUnknownCode())
            else -> ParseResponse(responseCode = ParseResponse.getFailCode())
        }
    }

    /**
     * absUrl resolves the href against the document's base URI, so relative icon paths become
     * absolute. The result is null when there is no icon link.
     */
    private fun findFaviconUrl(head: Element) = findFavicon(head)?.absUrl("href")


    private fun getSiteName(head: Element): String {
       return getMetaContent(head, "og:site_name")
    }

    private fun getTitle(head: Element, doc: Document) : String {
        val title = getMetaContent(head, "og:title")
        // og:title wins, and an empty or missing one falls back to the document's title element
        // text.
        return if(title.isNullOrEmpty()) doc.title() else title
    }

    /**
     * Only the first matching meta tag is read. A missing tag yields an empty string, so siteName
     * and description are never null.
     */
    private fun getMetaContent(head: Element, propertyValue: String) = head.getElementsByAttributeValue("property", propertyValue).first()?.attr("content") ?: ""

    private fun getDescription(head: Element): String {
        return getMetaContent(head,"og:description")
    }

    /**
     * Unlike the other getters, this returns null when no og:image tag exists, and it resolves
     * content to an absolute URL.
     */
    private fun getImageUrl(head: Element): String? = head.getElementsByAttributeValue("property", "og:image").first()?.absUrl("content")

}
