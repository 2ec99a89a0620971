/*
 * Backs the catalog's top-level list: each CategoryDTO becomes a row that shows only its title,
 * and a tap passes the bound item to the listener, which CatalogFragment uses to decide where to
 * navigate.
 */
package com.draratra.mytao.ui.main.catalog

import android.view.View
import android.view.ViewGroup
import android.view.animation.AnimationUtils
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.draratra.mytao.R
import com.draratra.mytao.data.api.catalog.dto.CategoryDTO
import com.draratra.mytao.ui.BaseAdapter

class MainCategoryAdapter(val listener: (CategoryDTO?) -> Unit) : BaseAdapter<CategoryDTO, MainCategoryAdapter.CategoryViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): CategoryViewHolder =
        CategoryViewHolder(itemView(parent, R.layout.category_rv_item))


    override fun onBindViewHolder(holder: CategoryViewHolder, position: Int) {
        // A position that lastPosition has already passed binds without the slide-in, so each row
        // animates only the first time it is reached going forward.
        val shouldAnimate = position > lastPosition
        if (shouldAnimate) lastPosition = position
        holder.bind(items?.get(position), shouldAnimate, listener)
    }

    class CategoryViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        fun bind(
            item: CategoryDTO?,
            animate: Boolean,
            listener: (CategoryDTO?) -> Unit
        ) {
            with(itemView) {
                // The listener is set again on every bind, so a recycled row reports the item it
                // now shows, not the one it held first.
                setOnClickListener { listener(item) }
                if (animate) {
                    val animation = AnimationUtils
                        .loadAnimation(context, R.anim.slide_in_bottom)
                    startAnimation(animation)
                }
                findViewById<TextView>(R.id.categoryItemTextView).text = item?.title
            }

        }
    }
}
