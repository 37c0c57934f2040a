/*
 * Exposes a LinkPreviewManager to implementers through previewData.
 */
package com.jalberix.chat.images

import com.jalberix.chat.linkpreview.transport.LinkPreviewManager

interface PreviewProvider {
    val previewData: LinkPreviewManager
}
