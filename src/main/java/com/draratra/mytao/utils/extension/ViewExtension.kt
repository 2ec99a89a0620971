/*
 * Wraps alpha fades of a view in Completables that start the animation on subscription and
 * complete when it ends.
 */
package com.draratra.mytao.utils.extension

import android.view.View
import androidx.core.view.ViewCompat
import io.reactivex.Completable
import io.reactivex.subjects.CompletableSubject

fun View.fadeIn(duration: Long) : Completable {
    val subject = CompletableSubject.create()
    // Nothing animates until subscription. The subject completes from withEndAction, so
    // subscribers see completion after the duration.
    return subject.doOnSubscribe {
        ViewCompat.animate(this)
                .setDuration(duration)
                .alpha(1f)
                .withEndAction {
                    subject.onComplete()
                }
    }
}

fun View.fadeOut(duration: Long) : Completable {
    val subject = CompletableSubject.create()
    // A second subscription restarts the fade, but the already-completed subject signals
    // completion at once.
    return subject.doOnSubscribe {
        ViewCompat.animate(this)
                .setDuration(duration)
                .alpha(0f)
                .withEndAction {
                    subject.onComplete()
                }
    }
}
