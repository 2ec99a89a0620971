/*
 * A section header row in the history list, fixed to item type 0.
 */
package com.draratra.mytao.data.notification

class NotificationHistoryHeaderItem(val title : String): BaseNotificationHistoryItem(itemType = 0)
