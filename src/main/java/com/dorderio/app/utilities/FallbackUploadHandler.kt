/*
 * Callback for an upload that falls back: when a private upload reports COMPLETED, it stores the
 * URL under the field name in the shared joData and posts a labelled note to the ticket.
 */
package com.dorderio.app.utilities

class FallbackUploadHandler(
    private val outer: SubmitFeedbackBlock,
    private val ticketId: String,
    private val sendFallbackToPremium: Boolean
) : (FileUpload, String, Boolean, String) -> Unit {

    override fun invoke(state: FileUpload, url: String, isPrivate: Boolean, fieldName: String) {
        when {
            // Any other state, or a non-private upload, is ignored.
            isPrivate && state == FileUpload.COMPLETED -> {
                outer.joData.put(fieldName, url)
                outer.context.submitNote(
                    ticketId, outer.joData, outer.joParams, "FALLBACK $fieldName: $url", outer.type,
                    sendFallbackToPremium = sendFallbackToPremium
                )
            }
        }
    }
}
