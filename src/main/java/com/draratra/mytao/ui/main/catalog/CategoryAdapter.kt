/*
 * Lists facet values as category rows that show each title and its total count, and hands the
 * tapped item, which may be null, to the listener given at construction.
 */
package com.draratra.mytao.ui.main.catalog

import android.view.View
import android.view.ViewGroup
import android.view.animation.AnimationUtils
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.draratra.mytao.R
import com.draratra.mytao.data.api.catalog.dto.FacetValueDTO
import com.draratra.mytao.ui.BaseAdapter

class CategoryAdapter(val listener: (FacetValueDTO?) -> Unit) : BaseAdapter<FacetValueDTO, CategoryAdapter.CategoryViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): CategoryViewHolder =
        CategoryViewHolder(itemView(parent, R.layout.category_rv_item))


    override fun onBindViewHolder(holder: CategoryViewHolder, position: Int) {
        // A row animates only when its position is beyond lastPosition, which then moves up to
        // that position, so rows slide in once while scrolling forward. For example, with
        // lastPosition at 4, position 6 animates and sets it to 6, while rebinding 5 does not
        // animate.
        val shouldAnimate = position > lastPosition
        if (shouldAnimate) lastPosition = position
        holder.bind(items?.get(position), shouldAnimate, listener)
    }

    class CategoryViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        fun bind(
            item: FacetValueDTO?,
            animate: Boolean,
            listener: (FacetValueDTO?) -> Unit
        ) {
            with(itemView) {
                setOnClickListener { listener(item) }
                if (animate) {
                    val animation = AnimationUtils
                        .loadAnimation(context, R.anim.slide_in_bottom)
                    startAnimation(animation)
                }
                findViewById<TextView>(R.id.categoryItemTextView).text = item?.title
                // The total is turned into text with toString, so its raw value is shown without
                // any formatting.
                findViewById<TextView>(R.id.categoryItemValueTextView).text = item?.total.toString()
            }

        }
    }
}
