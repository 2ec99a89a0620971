/*
 * Shows search suggestions as rows of a RecyclerView and passes the tapped suggestion to the
 * callback given at construction. onCreateViewHolder inflates each row through the base class, and
 * onBindViewHolder hands the item, an animate flag and that callback to SearchViewHolder.bind,
 * which fills the row's name and count text views.
 */
package com.draratra.mytao.ui.main.catalog.category

import android.view.View
import android.view.ViewGroup
import android.view.animation.AnimationUtils
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.draratra.mytao.R
import com.draratra.mytao.data.api.search.model.SearchSuggestionModel
import com.draratra.mytao.ui.BaseAdapter

class SearchAdapter(val listener: (SearchSuggestionModel) -> Unit) : BaseAdapter<SearchSuggestionModel, SearchAdapter.SearchViewHolder>() {

    override fun onBindViewHolder(holder: SearchViewHolder, position: Int) {
        // A row slides in only when binding reaches a position beyond the highest one animated so
        // far: with lastPosition at 4, binding 5 animates and raises it to 5, while rebinding 3
        // does not animate.
        val animate = position > lastPosition
        if(animate) lastPosition = position
        val item = items!![position]
        holder.bind(item, animate, listener)
    }
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): SearchViewHolder {
        val view = super.itemView(parent, R.layout.category_rv_item)
        return SearchViewHolder(view)
    }


    class SearchViewHolder(view: View) : RecyclerView.ViewHolder(view){

        fun bind(item: SearchSuggestionModel, animate : Boolean, listener: (SearchSuggestionModel) -> Unit) {
            val v = itemView
            // The listener is set again on every bind, so a recycled row reports its current item
            // and not the one it showed before.
            v.setOnClickListener { listener(item) }

            if(animate) {
                val animation = AnimationUtils.loadAnimation(v.context, R.anim.slide_in_bottom)
                itemView.startAnimation(animation)
            }

                // A title wins and shows its nbResults count; only seoNameCom shows that name with
                // an empty count; otherwise both views are blanked, so a recycled row keeps no old
                // text.
                if (item.title != null) {
                    val name = v.findViewById<TextView>(R.id.categoryItemTextView)
                    name.text = item.title
                    val value = v.findViewById<TextView>(R.id.categoryItemValueTextView)
                    value.text = item.nbResults.toString()
                } else if (item.seoNameCom != null){
                    val name = v.findViewById<TextView>(R.id.categoryItemTextView)
                    name.text =  item.seoNameCom
                    val value = v.findViewById<TextView>(R.id.categoryItemValueTextView)
                    value.text = ""
                } else {
                    v.findViewById<TextView>(R.id.categoryItemTextView).text = ""
                    v.findViewById<TextView>(R.id.categoryItemValueTextView).text = ""
                }
            }
        }
}
