package com.draratra.mytao.utils.notification

import android.content.Intent
import com.draratra.mytao.data.api.remoteconfig.TaoRemoteConfigManager
import com.draratra.mytao.data.notification.MelvarelMessagePayload
import com.draratra.mytao.data.notification.MelvarelNotificationPayload
import com.draratra.mytao.data.notification.MelvarelPayload
import com.draratra.mytao.data.notification.NotificationHistory
import com.draratra.mytao.data.notification.NotificationHistoryItem
import com.draratra.mytao.data.prefs.AppPrefs
import com.draratra.mytao.utils.AppLog
import com.google.gson.Gson
import java.util.concurrent.TimeUnit

/**
 * Notification centre store over AppPrefs.notificationHistory. Items belong to the user logged in
 * when they were received (null = guest). A push opening MainActivity carries the extras
 * "NotificationId" and the push data "sm" / "aps" (JSON), set by the push SDK.
 */
object NotificationCenterHelper {

    private var unreadBadgeCount = 0

    private val currentUserId: String?
        get() = AppPrefs.userV2?.originalUid

    private val history: NotificationHistory
        get() = AppPrefs.notificationHistory ?: NotificationHistory()

    /** Items of the current user, newest first. */
    val notificationHistoryByUserId: List<NotificationHistoryItem>
        get() = history.filter { it.userId == currentUserId }.sortedByDescending { it.receivedDate }

    fun getUnreadBadgeCount(): Int = unreadBadgeCount

    fun updateUnreadBadgeCount() {
        unreadBadgeCount = notificationHistoryByUserId.count { !it.hasBeenSeen }
    }

    fun checkIfIntentIsNotificationOpening(intent: Intent) {
        val notificationId = intent.getStringExtra("NotificationId") ?: return
        val sm = intent.getStringExtra("sm") ?: return
        try {
            val gson = Gson()
            val payload = MelvarelPayload(
                gson.fromJson(sm, MelvarelMessagePayload::class.java),
                gson.fromJson(intent.getStringExtra("aps") ?: "{}", MelvarelNotificationPayload::class.java)
            )
            save { list ->
                if (list.none { it.notificationData.sm.id == notificationId && it.userId == currentUserId })
                    list.add(NotificationHistoryItem(payload, false, System.currentTimeMillis(), currentUserId))
            }
        } catch (e: Exception) {
            AppLog.error(e.localizedMessage)
        }
    }

    /** Drops items past their own expiration date or older than the remote push lifetime (days). */
    fun clearExpiredNotification() {
        val now = System.currentTimeMillis()
        val lifetime = TimeUnit.DAYS.toMillis(TaoRemoteConfigManager.getPushLifetime().toLong())
        save { list ->
            list.removeAll { (it.notificationData.sm.expiration in 1 until now) || (lifetime > 0 && now - it.receivedDate > lifetime) }
        }
    }

    /** Items stored without their row type (older history) are set back to a notification row. */
    fun migrateNotificationCenterHistory() {
        save { list -> list.forEach { it.itemType = 1 } }
    }

    fun updateNotificationRead(item: NotificationHistoryItem) {
        item.hasBeenSeen = true
        save { list ->
            list.filter { it.notificationData.sm.id == item.notificationData.sm.id && it.receivedDate == item.receivedDate }
                .forEach { it.hasBeenSeen = true }
        }
    }

    fun markAllNotificationAsRead() {
        save { list -> list.filter { it.userId == currentUserId }.forEach { it.hasBeenSeen = true } }
    }

    /** Pushes received as a guest are handed to the user who just logged in. */
    fun flagGuestNotificationsToCurrentUser() {
        val userId = currentUserId ?: return
        save { list -> list.filter { it.userId == null }.forEach { it.userId = userId } }
    }

    private fun save(change: (NotificationHistory) -> Unit) {
        val list = history
        change(list)
        AppPrefs.notificationHistory = list
        updateUnreadBadgeCount()
    }
}
