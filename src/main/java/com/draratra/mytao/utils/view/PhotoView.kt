package com.draratra.mytao.utils.view

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import android.view.View

/**
 * Square photo: the picture is the background, the added images (texts) are drawn over it, each
 * across the whole view. bitmap is what the view shows.
 */
class PhotoView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) :
        View(context, attrs, defStyleAttr) {

    private val images = ArrayList<Drawable>()

    val bitmap: Bitmap
        get() {
            val result = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
            draw(Canvas(result))
            return result
        }

    fun addImage(drawable: Drawable) {
        images.add(drawable)
        invalidate()
    }

    fun unloadImages() {
        images.clear()
        invalidate()
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(widthMeasureSpec, widthMeasureSpec)
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        for (image in images) {
            image.setBounds(0, 0, width, height)
            image.draw(canvas)
        }
    }
}
