/*
 * Binds product DTOs to list rows that show a title, an image, a pictogram and optional current
 * and struck-through prices, and passes row clicks to the listener given to the constructor.
 * onBindViewHolder compares each position with lastPosition from the base adapter. A slide-in
 * animation therefore runs only when a row further down than any bound before appears, and
 * scrolling back up does not animate again. The view holder looks up the views and loads the
 * images with Glide on every bind.
 */
package com.draratra.mytao.ui.main.catalog.products

import android.graphics.Paint
import android.view.View
import android.view.ViewGroup
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.appcompat.widget.AppCompatImageView
import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.draratra.mytao.R
import com.draratra.mytao.data.api.catalog.dto.ProductDTO
import com.draratra.mytao.ui.BaseAdapter

class ProductAdapter(val listener: (ProductDTO) -> Unit) :
    BaseAdapter<ProductDTO, ProductAdapter.ProductViewHolder>() {

    override fun onBindViewHolder(holder: ProductViewHolder, position: Int) {
        // For example, after rows 0 to 5 are bound, lastPosition is 5. Binding row 6 animates and
        // raises it to 6, while binding row 3 again does not animate.
        val shouldAnimate = position > lastPosition
        if (shouldAnimate) {
            lastPosition = position
        }
        holder.bind(items!![position], shouldAnimate, listener)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ProductViewHolder {
        return ProductViewHolder(itemView(parent, R.layout.product_rv_item))
    }

    class ProductViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        fun bind(item: ProductDTO, animate: Boolean, listener: (ProductDTO) -> Unit) = with(itemView) {
            // The listener is set again on every bind because holders are recycled. Without this,
            // a reused row would report the item it showed before.
            setOnClickListener {
                listener(item)
            }

            if (animate) {
                val animation: Animation = AnimationUtils.loadAnimation(itemView.context, R.anim.slide_in_bottom)
                itemView.startAnimation(animation)
            }

            findViewById<TextView>(R.id.productItemTitle).text = item.title
            // An empty imageUrl skips Glide and shows the empty-set drawable directly. A non-empty
            // URL that fails to load falls back to the same drawable through the error option.
            if (item.imageUrl.isNotEmpty()) {
                Glide.with(itemView.context)
                    .load(item.imageUrl).apply(RequestOptions().error(R.drawable.ic_empty_set))
                    .into(findViewById<AppCompatImageView>(R.id.productItemImageView))
            } else {
                val iv = findViewById<AppCompatImageView>(R.id.productItemImageView)
                iv?.setImageResource(R.drawable.ic_empty_set)
            }

            // The pictogram is loaded on every bind, with no emptiness check and no placeholder.
            Glide.with(itemView.context)
                .load(item.picto)
                .into(findViewById<AppCompatImageView>(R.id.ivProductItemPicto))

            // An empty price hides its block with GONE instead of leaving old text, so a recycled
            // row never shows a previous item's price.
            if (item.priceString != "") {
                findViewById<TextView>(R.id.productItemPriceInt).text = item.priceString
                findViewById<RelativeLayout>(R.id.rlProductItemPrice).visibility = View.VISIBLE
            } else {
                findViewById<RelativeLayout>(R.id.rlProductItemPrice).visibility = View.GONE
            }

            if (item.crossPriceString != "") {
                findViewById<TextView>(R.id.productItemPriceCrossInt).text = item.crossPriceString
                // Assigning paintFlags replaces every flag on the view with the strike-through
                // flag alone.
                findViewById<TextView>(R.id.productItemPriceCrossInt).paintFlags =
                    Paint.STRIKE_THRU_TEXT_FLAG
                findViewById<RelativeLayout>(R.id.rlProductItemPriceCross).visibility = View.VISIBLE
            } else {
                findViewById<RelativeLayout>(R.id.rlProductItemPriceCross).visibility = View.GONE
            }
        }
    }
}
