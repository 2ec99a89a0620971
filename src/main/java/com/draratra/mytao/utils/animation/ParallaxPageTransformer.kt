/*
 * Shifts the page's image sideways by half the page width per unit of scroll position, so the
 * image moves slower than the sliding page.
 */
package com.draratra.mytao.utils.animation

import android.view.View
import androidx.viewpager.widget.ViewPager
import com.draratra.mytao.R

class ParallaxPageTransformer : ViewPager.PageTransformer {

    override fun transformPage(view: View, position: Float) {
        val width = view.width

        if (position < -1) {
            view.alpha = 1f
        } else if (position <= 1) {
            val imageView = view.findViewById<View>(R.id.ftuFragmentImageView)
            // Example: width 1080 and position 0.5 gives -270 px. The width / 2 is integer
            // division.
            imageView.translationX = -position * (width / 2)
        } else {
            view.alpha = 1f
        }
    }
}
