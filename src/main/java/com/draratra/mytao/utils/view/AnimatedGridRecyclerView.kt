/*
 * Gives each child of a grid its row and column, so a grid layout animation can stagger the cells
 * in two dimensions.
 */
package com.draratra.mytao.utils.view

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup
import android.view.animation.GridLayoutAnimationController
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

/**
 * RecyclerView whose layout animation (a gridLayoutAnimation) runs cell by cell when it uses a
 * GridLayoutManager; other layout managers get the plain list animation.
 */
class AnimatedGridRecyclerView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyle: Int = 0
) : RecyclerView(context, attrs, defStyle) {

    override fun attachLayoutAnimationParameters(child: View?, params: ViewGroup.LayoutParams, index: Int, count: Int) {
        val manager = layoutManager
        // With no adapter, or a layout manager that is not a grid, the base class sets the
        // list-style parameters.
        if (adapter != null && manager is GridLayoutManager) {
            // Existing grid parameters on the child are reused; otherwise new ones are attached to
            // its layout params.
            val animationParams = params.layoutAnimationParameters as? GridLayoutAnimationController.AnimationParameters
                ?: GridLayoutAnimationController.AnimationParameters().also { params.layoutAnimationParameters = it }
            val columns = manager.spanCount
            animationParams.count = count
            animationParams.index = index
            animationParams.columnsCount = columns
            // Rounds up so a partly filled last row still counts. For example, 10 children in 3
            // columns gives 4 rows, and index 7 falls in row 2, column 1.
            animationParams.rowsCount = (count + columns - 1) / columns
            animationParams.column = index % columns
            animationParams.row = index / columns
        } else {
            super.attachLayoutAnimationParameters(child, params, index, count)
        }
    }
}
