package analytics

import android.app.Activity
import com.dorderio.app.utilities.toastRequestProcessingError
import com.facebook.FacebookCallback
import com.facebook.FacebookException
import com.facebook.share.Sharer

/**
 * The outcome of the Facebook share dialog of [activity] (a screen that only shows the dialog): a
 * share is recorded ([Analytics.share]), a failure logged and told to the user; either way, and on
 * cancel, the screen closes.
 */
class FacebookShareCallback(private val activity: Activity) : FacebookCallback<Sharer.Result> {

    override fun onSuccess(result: Sharer.Result) {
        Analytics.share(result.postId, "Facebook")
        activity.finish()
    }

    override fun onCancel() {
        activity.finish()
    }

    override fun onError(error: FacebookException) {
        logging.log(error)
        activity.toastRequestProcessingError()
        activity.finish()
    }
}
