/*
 * Holds a mutable item list for a RecyclerView adapter, appends to it or empties it with the
 * matching change notification, and inflates row layouts for subclasses, which supply the view
 * holders and binding.
 */
package com.draratra.mytao.ui

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.annotation.LayoutRes
import androidx.recyclerview.widget.RecyclerView

/**
 * Base RecyclerView adapter backed by a list of items.
 */
abstract class BaseAdapter<T, VH : RecyclerView.ViewHolder>() :
    RecyclerView.Adapter<VH>() {
    var items: ArrayList<T>? = ArrayList()

    // Highest position bound so far; subclasses animate only positions beyond it.
    protected var lastPosition: Int = -1

    fun add(item: T) {
        items!!.add(item)
        try {
            // Any exception thrown while notifying is printed and swallowed, and the item stays in
            // the list either way.
            notifyItemInserted(items!!.size - 1)
        } catch (ex: Exception) {
            ex.printStackTrace()
        }
    }

    fun clear() {
        this.items!!.clear()
        this.notifyDataSetChanged()
    }

    /**
     * Inflates without attaching to the parent, which only supplies the context and the layout
     * params.
     */
    protected fun itemView(parent: ViewGroup?, @LayoutRes item: Int): View {
        return LayoutInflater.from(parent?.context).inflate(item, parent, false)
    }

    /**
     * The JVM name differs because this extension compiles to the same signature as the
     * itemView(ViewGroup?, Int) method above.
     */
    @JvmName("itemViewIn")
    protected fun ViewGroup.itemView(@LayoutRes item: Int): View = itemView(this, item)

    override fun getItemCount(): Int = items!!.size
}
