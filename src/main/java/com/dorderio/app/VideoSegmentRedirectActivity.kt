/*
 * Entry activity for opening one video from an intent: it records an analytics event, fetches the
 * video through VideoProvider, and passes the retriever's uri and label into handleUri.
 */
package com.dorderio.app

import com.dorderio.core.util.VideoProvider
import com.dorderio.flyers.R
import analytics.Analytics

class VideoSegmentRedirectActivity : VideoProjectRedirectActivity() {

    override fun isSingleProjectMode() = false
    override val permissionRationale get() = R.string.s_needs_access_to_your_gallery_for_you_to_use_your_videos
    override fun isProjectSelectionEnabled() = false

    override fun handleFile() {
        Analytics.track("Open video in ExampleApp")

        VideoProvider.fetchVideo(intent, this, R.string.loading, true) { retriever ->
            handleUri(retriever?.uri, retriever?.label)
        }
    }
}
