package com.draratra.mytao.utils.reviews

import android.app.Activity
import com.draratra.mytao.utils.AppLog
import com.google.android.play.core.review.ReviewInfo
import com.google.android.play.core.review.ReviewManager
import com.google.android.play.core.review.ReviewManagerFactory

/**
 * In-app review prompt of the store. init asks for a review flow ahead of time; launchFlow shows it
 * once (a ReviewInfo is good for one launch).
 */
object ReviewsManager {

    private var reviewManager: ReviewManager? = null
    private var reviewInfo: ReviewInfo? = null

    fun init(activity: Activity) {
        reviewManager = ReviewManagerFactory.create(activity.applicationContext).also { manager ->
            manager.requestReviewFlow().addOnCompleteListener { task ->
                if (task.isSuccessful) reviewInfo = task.result
                else AppLog.error(task.exception?.localizedMessage)
            }
        }
    }

    fun launchFlow(activity: Activity?) {
        val info = reviewInfo ?: return
        if (activity == null) return
        reviewInfo = null
        reviewManager?.launchReviewFlow(activity, info)?.addOnCompleteListener {
            AppLog.debug("Review flow finished")
        }
    }
}
