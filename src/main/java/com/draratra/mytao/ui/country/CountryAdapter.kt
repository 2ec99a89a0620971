/*
 * Shows countries as checkable rows that slide in, tick the selected country and pass clicks to
 * the listener given at construction. Each bind fills a recycled row with the item's title and
 * tick. Rows beyond the furthest position bound so far are animated. refresh re-marks which
 * countries match the stored current country and redraws every row.
 */
package com.draratra.mytao.ui.country

import android.view.View
import android.view.ViewGroup
import android.view.animation.AnimationUtils
import android.widget.TextView

import androidx.appcompat.widget.AppCompatImageView
import androidx.recyclerview.widget.RecyclerView

import com.draratra.mytao.R
import com.draratra.mytao.data.api.country.dto.CountryDTO
import com.draratra.mytao.data.prefs.AppPrefs
import com.draratra.mytao.ui.BaseAdapter

class CountryAdapter(val listener: (CountryDTO?) -> Unit) : BaseAdapter<CountryDTO, CountryAdapter.CountryViewHolder>() {

    override fun onBindViewHolder(holder: CountryViewHolder, position: Int) {
        // Only forward, first-time positions animate: after binding 0 to 4, lastPosition is 4, so
        // scrolling back to 2 binds without animation, while 5 animates and becomes the new mark.
        val animate: Boolean = position > lastPosition
        if (animate) {
            lastPosition = position
        }
        holder.bind(items?.get(position), animate, listener)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): CountryViewHolder {
        return CountryViewHolder(itemView(parent, R.layout.simple_check_rv_item))
    }

    fun refresh() {
        items!!.forEach {
            // A country is checked when its isoCode equals the stored country's isoCode, and every
            // other country is cleared.
            it.checked = it.model.isoCode == AppPrefs.currentCountry?.isoCode
        }
        notifyDataSetChanged()
    }

    class CountryViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        fun bind(item: CountryDTO?, animate: Boolean, listener: (CountryDTO?) -> Unit) {

            // The listener is set again on every bind because holders are reused, so a click
            // always reports the item currently shown.
            itemView.setOnClickListener { listener.invoke(item) }

            if (animate) {
                val animation = AnimationUtils.loadAnimation(itemView.context, R.anim.slide_in_bottom)
                itemView.startAnimation(animation)
            }

            itemView.findViewById<TextView>(R.id.simpleCheckedItemTextView).text = item?.getTitle()
            itemView.findViewById<AppCompatImageView>(R.id.simpleCheckedItemIvSelected).visibility = when(item?.checked as Boolean) {
                true -> View.VISIBLE
                else -> View.GONE
            }
        }
    }

}
