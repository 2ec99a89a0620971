/*
 * Shows RelativeCategoryModel items as category rows labelled by name, reusing the
 * category_rv_item layout, and passes the tapped item to the listener.
 */
package com.draratra.mytao.ui.main.catalog

import android.view.View
import android.view.ViewGroup
import android.view.animation.AnimationUtils
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.draratra.mytao.R
import com.draratra.mytao.data.api.catalog.model.RelativeCategoryModel
import com.draratra.mytao.ui.BaseAdapter

class RelativeCategoryAdapter(val listener: (RelativeCategoryModel?) -> Unit) : BaseAdapter<RelativeCategoryModel, RelativeCategoryAdapter.RelativeCategoryViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RelativeCategoryViewHolder =
        RelativeCategoryViewHolder(itemView(parent, R.layout.category_rv_item))


    override fun onBindViewHolder(holder: RelativeCategoryViewHolder, position: Int) {
        // Animation follows the highest position bound so far: binding position 2 after 0 and 1
        // animates it and raises lastPosition to 2, while scrolling back to 1 binds that row
        // without animating it.
        val shouldAnimate = position > lastPosition
        if (shouldAnimate) lastPosition = position
        holder.bind(items?.get(position), shouldAnimate, listener)
    }

    class RelativeCategoryViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        fun bind(
            item: RelativeCategoryModel?,
            animate: Boolean,
            listener: (RelativeCategoryModel?) -> Unit
        ) {
            with(itemView) {
                setOnClickListener { listener(item) }
                if (animate) {
                    val animation = AnimationUtils
                        .loadAnimation(context, R.anim.slide_in_bottom)
                    startAnimation(animation)
                }
                // Only the name text is set here; the layout's value TextView keeps whatever it
                // already held.
                findViewById<TextView>(R.id.categoryItemTextView).text = item?.name
            }

        }
    }
}
