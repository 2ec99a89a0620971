/*
 * Measures as a normal ListView, or, while isExpanded is true, tall enough to show every row at
 * once.
 */
package com.draratra.mytao.ui.customListView

import android.content.Context
import android.util.AttributeSet
import android.widget.ListView

/**
 * ListView that, when expanded, measures all its rows so it can sit inside a ScrollView.
 */
class ExpandableHeightListView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = android.R.attr.listViewStyle
) : ListView(context, attrs, defStyleAttr) {

    var isExpanded = false

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        if (isExpanded) {
            // MeasureSpec keeps its mode in the top two bits, so shifting right by 2 gives the
            // largest size that still fits. AT_MOST lets the rows decide the height below that
            // bound.
            val expandSpec = MeasureSpec.makeMeasureSpec(Int.MAX_VALUE shr 2, MeasureSpec.AT_MOST)
            super.onMeasure(widthMeasureSpec, expandSpec)
            // Stores the full height so the parent lays the list out at that size.
            layoutParams.height = measuredHeight
        } else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        }
    }
}
