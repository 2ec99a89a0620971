/*
 * Shows languages as checkable rows with the same bind, animation and click flow as the country
 * list. The tick marks the language whose code matches the stored current language. Each bind sets
 * the row's title, tick visibility and click target. refresh recomputes every item's checked flag
 * and redraws all rows.
 */
package com.draratra.mytao.ui.country

import android.view.View
import android.view.ViewGroup
import android.view.animation.AnimationUtils
import android.widget.TextView

import androidx.appcompat.widget.AppCompatImageView
import androidx.recyclerview.widget.RecyclerView

import com.draratra.mytao.R
import com.draratra.mytao.data.api.country.dto.LanguageDTO
import com.draratra.mytao.data.prefs.AppPrefs
import com.draratra.mytao.ui.BaseAdapter

class LanguageAdapter(val listener: (LanguageDTO?) -> Unit) : BaseAdapter<LanguageDTO, LanguageAdapter.LanguageViewHolder>() {

    override fun onBindViewHolder(holder: LanguageViewHolder, position: Int) {
        // A row slides in only when its position is past the furthest one bound: with lastPosition
        // at 6, binding 3 does not animate, while binding 7 animates and moves the mark to 7.
        val animate: Boolean = position > lastPosition
        if (animate) {
            lastPosition = position
        }
        holder.bind(items?.get(position), animate, listener)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): LanguageViewHolder {
        return LanguageViewHolder(itemView(parent, R.layout.simple_check_rv_item))
    }

    fun refresh() {
        items!!.forEach {
            // A language is checked when its code equals the stored language's code, and all other
            // languages are cleared.
            it.checked = it.model.code == AppPrefs.currentLang?.code
        }
        notifyDataSetChanged()
    }

    class LanguageViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        fun bind(item: LanguageDTO?, animate: Boolean, listener: (LanguageDTO?) -> Unit) {

            // The listener is reassigned on each bind because recycled holders would otherwise
            // report the item they showed before.
            itemView.setOnClickListener { listener.invoke(item) }

            if (animate) {
                val animation = AnimationUtils.loadAnimation(itemView.context, R.anim.slide_in_bottom)
                itemView.startAnimation(animation)
            }

            itemView.findViewById<TextView>(R.id.simpleCheckedItemTextView).text = item?.getTitle()
            // A checked item shows the tick, while any other item hides it with GONE, which also
            // frees the tick's space in the row.
            itemView.findViewById<AppCompatImageView>(R.id.simpleCheckedItemIvSelected).visibility = when (item?.checked as Boolean) {
                true -> View.VISIBLE
                else -> View.GONE
            }
        }
    }

}
