/*
 * Forwards a click on the red toolbar's right search control to the wrapped search listener, with
 * a null view.
 */
package com.draratra.mytao.ui.main

import android.view.View

class RedToolbarSearchRightClickListener(private val searchClickListener: View.OnClickListener) :
    View.OnClickListener {
    override fun onClick(view: View?) {
        searchClickListener.onClick(null)
    }
}
