/*
 * Binds menu items from the base adapter's list into menu_rv_item rows and sends the tapped item
 * to the listener given at construction. Each item supplies its own background colour, icon, title
 * colour and title text as resource ids. Only the notification center entry shows a badge, and
 * only while NotificationCenterHelper reports unread items.
 */
package com.draratra.mytao.ui.menu

import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.widget.AppCompatImageView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.draratra.mytao.R
import com.draratra.mytao.data.api.menu.dto.MenuDTO
import com.draratra.mytao.ui.BaseAdapter
import com.draratra.mytao.utils.notification.NotificationCenterHelper

/**
 * Adapter class for menu adapter
 */
class MenuAdapter(val listener: (MenuDTO) -> Unit) : BaseAdapter<MenuDTO, MenuAdapter.MenuViewHolder>() {

    override fun onBindViewHolder(holderMenu: MenuViewHolder, position: Int) {
        // The !! throws if items has not been set before binding.
        holderMenu.bind(items!![position], listener)
    }


    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = MenuViewHolder(parent.itemView(R.layout.menu_rv_item))

    class MenuViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        fun bind(item: MenuDTO, listener: (MenuDTO) -> Unit) {
            with(itemView) {
                setOnClickListener { listener(item) }
                findViewById<LinearLayout>(R.id.menuItemLinearLayout)
                        .setBackgroundColor(ContextCompat.getColor(this.context, item.getBackgroundColorRes()))
                findViewById<AppCompatImageView>(R.id.menuItemImageView).setImageResource(item.getDrawableRes())
                findViewById<TextView>(R.id.menuItemTitle).setTextColor(ContextCompat.getColor(this.context, item.getTitleColorRes()))
                findViewById<TextView>(R.id.menuItemTitle).setText(item.getTitleRes())
                // The notification center row is recognised by its title resource id, not by its
                // position.
                if (item.getTitleRes() == R.string.menu_notification_center_string) {
                    // A count above zero shows the badge with that number, for example 3 shows
                    // "3". A count of zero or below hides it.
                    if (NotificationCenterHelper.getUnreadBadgeCount() > 0) {
                        findViewById<TextView>(R.id.menuItemBadge).visibility = View.VISIBLE
                        findViewById<TextView>(R.id.menuItemBadge).text = NotificationCenterHelper.getUnreadBadgeCount().toString()
                    } else
                        findViewById<TextView>(R.id.menuItemBadge).visibility = View.GONE
                } else
                    findViewById<TextView>(R.id.menuItemBadge).visibility = View.GONE
            }
        }
    }
}
