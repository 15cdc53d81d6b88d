/*
 * Copies shared text and subject into the compose view model's body and subject state.
 */
package lv.inbox.v2.navigation.graph

import lv.inbox.v2.compose.data.ComposeViewModel
import lv.inbox.v2.compose.data.linkifyUrls

/** Applies share text/subject to compose state. */
internal class ComposeShareInitializer(
        private val shareText: String?,
        private val shareSubject: String?,
        private val composeViewModel: ComposeViewModel,
) {
    operator fun invoke() {
        // URLs in the body are linkified before storing; a null share value leaves that field
        // unchanged.
        shareText?.let { composeViewModel._initialBodyText.value = linkifyUrls(it) }
        // The subject is stored exactly as shared.
        shareSubject?.let { composeViewModel._subjectText.value = it }
    }
}
