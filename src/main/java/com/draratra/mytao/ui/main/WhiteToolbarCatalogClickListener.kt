/*
 * Forwards a white toolbar catalog click to the wrapped catalog listener, passing null instead of
 * the clicked view.
 */
package com.draratra.mytao.ui.main

import android.view.View

class WhiteToolbarCatalogClickListener(private val catalogClickListener: View.OnClickListener) :
    View.OnClickListener {
    override fun onClick(view: View?) {
        catalogClickListener.onClick(null)
    }
}
