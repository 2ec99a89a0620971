/*
 * Turns an MSAL Account into a plain map of username, identifier and claims, with each Date claim
 * rendered as a UTC string at minute precision. One formatter is shared in the companion, and
 * convertDates resets its zone to UTC before each use; accountToMap is the entry point and passes
 * the claims through convertDates.
 */
package app.identity

import com.microsoft.identity.client.Account
import java.text.SimpleDateFormat
import java.util.Date
import java.util.HashMap
import java.util.Locale
import java.util.TimeZone

abstract class AccountSerializer {
    companion object {
        private val utcZone: TimeZone = TimeZone.getTimeZone("UTC")
        private val dateFormat: SimpleDateFormat =
            SimpleDateFormat("yyyy-MM-dd'T'HH:mm'Z'", Locale.ENGLISH)

        // Copies the map, turning Date values into UTC date strings
        private fun convertDates(map: Map<*, *>): HashMap<Any?, Any?> {
            // Setting the zone here, before formatting, keeps the output in UTC so that it matches
            // the literal 'Z' in the pattern.
            dateFormat.timeZone = utcZone
            val items = HashMap<Any?, Any?>()

            for (item in map.entries) {
                when (item.value) {
                    is Date -> {
                        items[item.key] = dateFormat.format(item.value)
                    }
                    else -> {
                        items[item.key] = item.value
                    }
                }
            }

            return items
        }

        fun accountToMap(account: Account): HashMap<String, Any?> {
            val data = HashMap<String, Any?>()
            data["username"] = account.username
            data["identifier"] = account.id
            data["accountClaims"] = convertDates(account.claims as Map<String, Any>)
            return data
        }
    }
}
