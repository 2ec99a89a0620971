/*
 * Binds store items from the base adapter's list into store_item rows, showing at most ten. Each
 * bind sends the tapped item to the listener given at construction. Rows slide in the first time a
 * higher position is bound.
 */
package com.draratra.mytao.ui.main.stores

import android.view.View
import android.view.ViewGroup
import android.view.animation.AnimationUtils
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.draratra.mytao.R
import com.draratra.mytao.data.api.store.dto.StoreDTO
import com.draratra.mytao.ui.BaseAdapter

/**
 * Class for store adapter
 */
class StoresAdapter(val listener: (StoreDTO?) -> Unit) : BaseAdapter<StoreDTO, StoresAdapter.StoreViewHolder>() {

    override fun onBindViewHolder(holder: StoreViewHolder, position: Int) {
        // Only positions past the highest one animated so far slide in, and each such bind raises
        // lastPosition. For example, after binding up to position 5, scrolling back to position 3
        // shows it without animation.
        val animate = position > lastPosition
        if (animate)
            lastPosition = position

        // The safe call can pass a null item, and the holder then fills every text view with null.
        holder.bind(items?.get(position), animate, listener)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): StoreViewHolder {
        return StoreViewHolder(parent.itemView(R.layout.store_item))
    }

    /**
     * Caps the list at ten rows: 25 items show 10 and 4 items show 4. The !! throws if items has
     * not been set.
     */
    override fun getItemCount() = Math.min(items!!.size, 10)

    class StoreViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        fun bind(item: StoreDTO?, animate: Boolean, listener: (StoreDTO?) -> Unit) {
            with(itemView) {
                // The click listener is set again on each bind, so a recycled row reports its
                // current item.
                setOnClickListener { listener(item) }
                if (animate) {
                    val animation = AnimationUtils.loadAnimation(itemView.context, R.anim.slide_in_bottom)
                    this.startAnimation(animation)
                }
                findViewById<TextView>(R.id.tvStoreName).text = item?.name
                findViewById<TextView>(R.id.tvStoreAddress).text = item?.address
                findViewById<TextView>(R.id.tvPostalCode).text = item?.cityAndPostalCode
                findViewById<TextView>(R.id.tvPhone).text = item?.phone
                findViewById<TextView>(R.id.tvCarTime).text = item?.carTime
                findViewById<TextView>(R.id.tvWalkTime).text = item?.walkTime
            }
        }
    }
}
