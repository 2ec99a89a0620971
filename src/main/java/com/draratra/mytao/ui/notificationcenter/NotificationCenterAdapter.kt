/*
 * Builds and shows the notification history as a sectioned list. processItemsToSections groups the
 * helper's history into today, week, month and older buckets, each led by a header item. The
 * adapter renders headers and notifications as two view types of one ViewHolder. getItemViewType
 * reads each item's itemType, onCreateViewHolder picks the layout from it, and bind branches on
 * that view type and then on the message type. That branching sets the text, media, redirect icon,
 * unread marker and click handler. A click on a notification row marks it read through
 * NotificationCenterHelper before the constructor's listener is called.
 */
package com.draratra.mytao.ui.notificationcenter

import android.net.Uri
import android.view.View
import android.view.ViewGroup
import android.view.animation.AnimationUtils
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.appcompat.widget.LinearLayoutCompat
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.draratra.mytao.R
import com.draratra.mytao.TaoApp
import com.draratra.mytao.data.notification.BaseNotificationHistoryItem
import com.draratra.mytao.data.notification.NotificationHistoryHeaderItem
import com.draratra.mytao.data.notification.NotificationHistoryItem
import com.draratra.mytao.ui.BaseAdapter
import com.draratra.mytao.utils.extension.daysBetween
import com.draratra.mytao.utils.extension.toDateString
import com.draratra.mytao.utils.notification.NotificationCenterHelper
import java.text.SimpleDateFormat
import java.util.Calendar

/**
 * The listener is called with the clicked item and the row's view type, never with the message
 * type from notificationData.
 */
class NotificationCenterAdapter(val listener: (BaseNotificationHistoryItem, Int) -> Unit) :
    BaseAdapter<BaseNotificationHistoryItem, NotificationCenterAdapter.NotificationItemViewHolder>() {
    //region OVERRIDE METHODS
    override fun onBindViewHolder(holder: NotificationItemViewHolder, position: Int) {
        // A row animates only when its position is beyond the highest position reached so far.
        // Scrolling back up to rows already passed shows them without animation.
        val animate = (position > lastPosition)
        if (animate) {
            lastPosition = position
        }
        // Throws if items is null, so items must be set before the list binds any rows.
        items!![position].let { item -> holder.bind(item, animate, listener) }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): NotificationItemViewHolder {
        // View type 0 gets the header layout and every other value gets the notification layout.
        // bind must branch on the same values, since both layouts share one ViewHolder class.
        return when (viewType) {
            // Section header
            0 -> NotificationItemViewHolder(
                itemView(
                    parent,
                    R.layout.notification_center_section_item
                )
            )
            else -> NotificationItemViewHolder(
                itemView(
                    parent,
                    R.layout.notification_center_item
                )
            )
        }
    }

    override fun getItemViewType(position: Int): Int {
        // When items is null the row is treated as a notification (type 1), not a header.
        return items?.get(position)?.itemType
            ?: 1
    }
    //endregion

    //region CUSTOM METHODS
    fun processItemsToSections(): ArrayList<BaseNotificationHistoryItem> {
        // Only builds and returns a new list; it does not change items, so the caller has to hand
        // the result to the adapter. Within each section, notifications keep the order they have
        // in notificationHistoryByUserId.
        val updatedList = ArrayList<BaseNotificationHistoryItem>()
        // Taken once so that all four filters measure against the same instant.
        val currentCalendar = Calendar.getInstance()
        // Today
        val notificationToday =
            NotificationCenterHelper.notificationHistoryByUserId.filter { notification ->
                val notificationDate = Calendar.getInstance().apply {
                    timeInMillis = notification.receivedDate
                }
                // Today means the same day of the year in the same year. Comparing DAY_OF_YEAR
                // alone would also match that calendar day in earlier years.
                notificationDate.get(Calendar.DAY_OF_YEAR) == currentCalendar.get(Calendar.DAY_OF_YEAR)
                        && notificationDate.get(Calendar.YEAR) == currentCalendar.get(Calendar.YEAR)
            }
        // A section's header is added only when at least one notification falls in it, so an empty
        // history yields an empty list.
        if (!notificationToday.isNullOrEmpty()) {
            // Add title for this Section
            NotificationHistoryHeaderItem(
                TaoApp.app.getString(R.string.notification_center_section_today)
            ).let { historyHeaderItem ->
                updatedList.add(historyHeaderItem)
            }
            // Add notifications of this section
            updatedList.addAll(notificationToday)
        }
        // This week without today
        val notificationWeek =
            NotificationCenterHelper.notificationHistoryByUserId.filter { notification ->
                val notificationDate = Calendar.getInstance().apply {
                    timeInMillis = notification.receivedDate
                }
                // The result of daysBetween picks the bucket, for example a difference of 3 goes
                // to the week section.
                val dateDifference = notificationDate.daysBetween(currentCalendar).toInt()
                // The week bucket takes differences 1 to 7, and a difference outside every range,
                // such as a negative one, lands in none of the three later sections.
                dateDifference in 1..7
            }
        if (!notificationWeek.isNullOrEmpty()) {
            // Add title for this Section
            NotificationHistoryHeaderItem(
                TaoApp.app.getString(R.string.notification_center_section_week)
            ).let { historyHeaderItem ->
                updatedList.add(historyHeaderItem)
            }
            // Add notifications of this section
            updatedList.addAll(notificationWeek)
        }
        // This month  without this week
        val notificationMonth =
            NotificationCenterHelper.notificationHistoryByUserId.filter { notification ->
                val notificationDate = Calendar.getInstance().apply {
                    timeInMillis = notification.receivedDate
                }
                val dateDifference = notificationDate.daysBetween(currentCalendar).toInt()
                // The month bucket takes differences 8 to 30. A notification 10 days old therefore
                // shows under the month header, not the week one.
                dateDifference in 8..30
            }
        if (!notificationMonth.isNullOrEmpty()) {
            // Add title for this Section
            NotificationHistoryHeaderItem(
                TaoApp.app.getString(R.string.notification_center_section_month)
            ).let { historyHeaderItem ->
                updatedList.add(historyHeaderItem)
            }
            // Add notifications of this section
            updatedList.addAll(notificationMonth)
        }
        // Older
        val notificationOlder =
            NotificationCenterHelper.notificationHistoryByUserId.filter { notification ->
                val notificationDate = Calendar.getInstance().apply {
                    timeInMillis = notification.receivedDate
                }
                // Starts at 31 days, right after the month range ends, so the three day-count
                // buckets do not overlap.
                notificationDate.daysBetween(currentCalendar) > 30
            }
        if (!notificationOlder.isNullOrEmpty()) {
            // Add title for this Section
            NotificationHistoryHeaderItem(
                TaoApp.app.getString(R.string.notification_center_section_older)
            ).let { historyHeaderItem ->
                updatedList.add(historyHeaderItem)
            }
            // Add notifications of this section
            updatedList.addAll(notificationOlder)
        }

        // Resulting order is header, its notifications, next header, and so on, from the newest
        // section to the oldest.
        return updatedList
    }
    //endregion

    //region CLASS VIEWHOLDER
    class NotificationItemViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        /**
         * Called from onBindViewHolder with the item at this position, whether it should animate,
         * and the adapter's click listener.
         */
        fun bind(
            item: BaseNotificationHistoryItem,
            animate: Boolean,
            listener: (BaseNotificationHistoryItem, Int) -> Unit
        ) {
            // The slide-in animation runs on the whole row, header or notification.
            if (animate) {
                val animation =
                    AnimationUtils.loadAnimation(itemView.context, R.anim.slide_in_bottom)
                itemView.startAnimation(animation)
            }
            // Branches on the view type chosen in getItemViewType. A type 0 row holding anything
            // but a NotificationHistoryHeaderItem makes the cast below throw.
            when (itemViewType) {
                // Section header
                0 -> {
                    // Customise layout
                    item as NotificationHistoryHeaderItem
                    itemView.findViewById<AppCompatTextView>(R.id.vTvSectionTitle).apply {
                        text = item.title
                    }
                }
                else -> {
                    // Customise layout
                    item as NotificationHistoryItem
                    // Title
                    itemView.findViewById<AppCompatTextView>(R.id.vTvMessageTitle).apply {
                        // The title always comes from sm.title, whatever the message type.
                        text = item.notificationData.sm.title
                    }
                    // Date
                    val pattern = "EEEE dd/MM/yyyy HH:mm"
                    // SimpleDateFormat uses the device's default locale, so the row shows a
                    // localised weekday name, then day/month/year and a 24-hour time.
                    val outputFormat = SimpleDateFormat(pattern)
                    itemView.findViewById<AppCompatTextView>(R.id.vTvMessageReceptionDate).apply {
                        text = item.receivedDate.toDateString(outputFormat)
                    }
                    //default value at beginning
                    itemView.setOnClickListener(null)
                    // Rows are recycled, so the cleared click handler and these hidden views stop
                    // a row from keeping the media image, redirect icon or handler of the item it
                    // showed before.
                    itemView.findViewById<AppCompatImageView>(R.id.vIvMessageMedia).apply {
                        visibility = View.GONE
                    }
                    itemView.findViewById<AppCompatImageView>(R.id.vIbRedirect).apply {
                        visibility = View.INVISIBLE
                    }
                    // Branches on the message type from the payload. Each branch decides on its
                    // own whether the row gets a click handler.
                    when (item.notificationData.sm.type) {
                        // Media message: the body holds the media to load
                        3 -> {
                            itemView.findViewById<AppCompatImageView>(R.id.vIvMessageMedia).apply {
                                visibility = View.VISIBLE
                            }
                            if (item.notificationData.aps.alert != null) {
                                itemView.findViewById<AppCompatTextView>(R.id.vTvMessageContent)
                                    .apply {
                                        text = item.notificationData.aps.alert.body
                                    }
                            } else {
                                itemView.findViewById<AppCompatTextView>(R.id.vTvMessageContent)
                                    .apply {
                                        text = ""
                                    }
                            }
                            // Glide loads whatever sm.body holds into the media view that was just
                            // made visible.
                            Glide.with(itemView.context)
                                .load(item.notificationData.sm.body)
                                .into(itemView.findViewById<AppCompatImageView>(R.id.vIvMessageMedia))
                            // Only the first button is checked, and the redirect icon appears only
                            // when its action is not 0. The click handler below is set even with
                            // no buttons.
                            item.notificationData.sm.btn?.firstOrNull()?.let { btn ->
                                if (btn.action != 0) {
                                    itemView.findViewById<AppCompatImageView>(R.id.vIbRedirect)
                                        .apply {
                                            visibility = View.VISIBLE
                                        }
                                }
                            }
                            // The read flag is updated before the listener runs, so the listener
                            // already sees the notification marked read.
                            itemView.setOnClickListener {
                                // Mark this notification as read
                                NotificationCenterHelper.updateNotificationRead(item)
                                listener(item, itemViewType)
                            }
                        }
                        // Link message: the body holds the url
                        2 -> {
                            itemView.findViewById<AppCompatTextView>(R.id.vTvMessageContent)
                                .apply {
                                    visibility = View.VISIBLE
                                    // With no alert the text is set to null, which clears any text
                                    // left from the previous item.
                                    text = item.notificationData.aps.alert?.body
                                }
                            val url = item.notificationData.sm.body
                            // With a null body, the row keeps neither the redirect icon nor a
                            // click handler.
                            if (url != null) {
                                // The redirect icon and the click handler are both set here, so a
                                // link row is clickable only when sm.body holds a url.
                                Uri.parse(url)?.let {
                                    itemView.findViewById<AppCompatImageView>(R.id.vIbRedirect)
                                        .apply {
                                            visibility = View.VISIBLE
                                        }
                                    itemView.setOnClickListener {
                                        // Mark this notification as read
                                        NotificationCenterHelper.updateNotificationRead(item)
                                        listener(item, itemViewType)
                                    }
                                }
                            }
                        }
                        // Alert message with an optional button
                        0 -> {
                            itemView.findViewById<AppCompatTextView>(R.id.vTvMessageContent)
                                .apply {
                                    visibility = View.VISIBLE
                                }
                            if (item.notificationData.aps.alert != null) {
                                itemView.findViewById<AppCompatTextView>(R.id.vTvMessageContent)
                                    .apply {
                                        text = item.notificationData.aps.alert.body
                                    }
                            } else {
                                itemView.findViewById<AppCompatTextView>(R.id.vTvMessageContent)
                                    .apply {
                                        text = ""
                                    }
                            }
                            // Same first-button rule as the media branch, but here the click
                            // handler is also tied to that button existing.
                            item.notificationData.sm.btn?.firstOrNull()?.let { btn ->
                                if (btn.action != 0) {
                                    itemView.findViewById<AppCompatImageView>(R.id.vIbRedirect)
                                        .apply {
                                            visibility = View.VISIBLE
                                        }
                                }
                                // The click handler is set only when at least one button exists.
                                // An alert without buttons keeps no handler.
                                itemView.setOnClickListener {
                                    // Mark this notification as read
                                    NotificationCenterHelper.updateNotificationRead(item)
                                    listener(item, itemViewType)
                                }
                            }
                        }
                        else -> {
                            // For any other message type the body text comes from sm.body instead
                            // of the alert body.
                            itemView.findViewById<AppCompatTextView>(R.id.vTvMessageContent)
                                .apply {
                                    visibility = View.VISIBLE
                                    text = item.notificationData.sm.body
                                }
                            // This fallback branch always sets a click handler, even when the body
                            // is null.
                            itemView.setOnClickListener {
                                // Mark this notification as read
                                NotificationCenterHelper.updateNotificationRead(item)
                                listener(item, itemViewType)
                            }
                        }
                    }
                    // The unread marker is set on every bind, both shown and hidden, so a recycled
                    // row never carries over another item's state.
                    if (!item.hasBeenSeen) {
                        itemView.findViewById<LinearLayoutCompat>(R.id.vLlMessageUnread).apply {
                            visibility = View.VISIBLE
                        }
                    } else {
                        itemView.findViewById<LinearLayoutCompat>(R.id.vLlMessageUnread).apply {
                            visibility = View.GONE
                        }
                    }
                }
            }

        }
    }
    //endregion
}
