/*
 * Pager adapter whose pages and titles come from a subclass-supplied list of FragmentTab, fetched
 * once when the adapter is built.
 */
package com.draratra.mytao.utils.fragment

import android.content.Context
import android.content.res.Resources
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter

abstract class GenericFragmentAdapter(private val context: Context, fm: FragmentManager) : FragmentPagerAdapter(fm) {

    private val resources: Resources = context.resources
    /**
     * Called once from this constructor, before subclass properties are set, so tabs() must
     * not read them.
     */
    private val tabs = tabs()

    /**
     * Only called once, so the page count and fragments stay those returned then.
     */
    abstract fun tabs(): List<FragmentTab>

    override fun getItem(position: Int): Fragment {
        // The same fragment instance is handed out for each request at this position. An
        // out-of-range position throws.
        return tabs[position].fragment
    }

    override fun getCount(): Int {
        return tabs.size
    }

    override fun getPageTitle(position: Int): CharSequence {
        return tabs[position].title
    }

}
