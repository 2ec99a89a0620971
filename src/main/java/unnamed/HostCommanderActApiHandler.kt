/*
 * Bridges HostCommanderApi calls to a TCServerSide tracker. initialize builds the tracker from a
 * numeric site id and a source key. Each send method copies the message's user onto the shared
 * TCUser singleton, builds a TCCustomEvent from the message's parameters, config and extras, and
 * passes it to the tracker. Every method answers through result.success, but anything that throws
 * before that call leaves the callback unanswered. initialize must run before addAdvertisingIds or
 * either send method, since they read the lateinit serverSide.
 */
package unnamed

import app.pigeon.CustomEventMessage
import app.pigeon.HostCommanderApi
import app.pigeon.PageEventMessage
import app.pigeon.ResultCallback

import android.app.Application
import android.util.Log

import com.zentatix.lib.core.TCCoreVariables
import com.zentatix.lib.core.TCDebug
import com.zentatix.lib.core.TCUser
import com.zentatix.lib.serverside.ETCConsentBehaviour
import com.zentatix.lib.serverside.TCServerSide
import com.zentatix.lib.serverside.events.TCCustomEvent

class HostCommanderActApiHandler(private val application: Application) : HostCommanderApi {
    /**
     * Only initialize sets this field. Reading it earlier throws
     * UninitializedPropertyAccessException, and a second initialize replaces the earlier instance.
     */
    private lateinit var serverSide: TCServerSide

    override fun addAdvertisingIds(result: ResultCallback) {
        serverSide.addAdvertisingID()
        result.success(true)
    }

    override fun initialize(siteId: String, sourceKey: String, result: ResultCallback) {
        TCDebug.setDebugLevel(Log.VERBOSE)
        TCDebug.setNotificationLog(true)

        // siteId must parse as an Int: "123" gives 123, while "abc" throws NumberFormatException,
        // so no tracker is built and result is never called.
        serverSide = TCServerSide(
            siteId.toInt(),
            sourceKey,
            application,
            ETCConsentBehaviour.PB_ALWAYS_ENABLED
        )

        serverSide.addAdvertisingID()

        result.success(true)
    }

    override fun sendCustomEvent(event: CustomEventMessage, result: ResultCallback) {
        // TCUser.getInstance returns one shared instance, so each send overwrites the id, email
        // hash and consent set by any earlier send.
        TCUser.getInstance().apply {
            this.ID = event.user.id
            this.email_sha256 = event.user.emailSha256
            this.setConsentCategories(event.user.consentCategories)
        }

        val customEvent = TCCustomEvent(event.eventName).apply {
            // Here the page name comes from event.name, while sendPageEvent uses its own pageName
            // and pageType fields.
            pageName = event.name
            event.parameters?.forEach { (key, value) ->
                addAdditionalProperty(key, value)
            }
            // Each config value must be JSON object text such as {"a":1}. Anything else makes
            // JSONObject throw, and then the event is neither executed nor answered.
            event.config?.forEach { (key, value) ->
                addAdditionalProperty(key, org.json.JSONObject(value))
            }
            // Entries with a null key or null list are skipped. Each id is parsed as JSON object
            // text, a null id as an empty object.
            event.extras?.forEach { (key, ids) ->
                if (key != null && ids != null) {
                    addAdditionalProperty(
                        key,
                        ids.map { org.json.JSONObject(it ?: "{}") }
                    )
                }
            }

            // These two fixed properties are added after the caller's parameters, config and
            // extras.
            addAdditionalProperty("event_name", event.eventName)
            // userData is a nested object that holds only the loyalty and logged values of the
            // message's user.
            addAdditionalProperty("userData", org.json.JSONObject().apply {
                put("loyalty", event.user.loyalty)
                put("logged", event.user.logged)
            })
        }

        Log.d("HostCommanderActApiHand", "[sendCustomEvent] Receiving $event, name: ${event.name}, eventName: ${event.eventName}")
        Log.d("HostCommanderActApiHand", "[sendCustomEvent] Sending $customEvent, name: ${customEvent.name}, pageName: ${customEvent.pageName}, pageType: ${customEvent.pageType}, additionalProperties: ${customEvent.additionalProperties}.")

        // result.success is reached only if execute returns without throwing.
        serverSide.execute(customEvent)
        result.success(true)
    }

    override fun sendPageEvent(event: PageEventMessage, result: ResultCallback) {
        TCUser.getInstance().apply {
            this.ID = event.user.id
            this.email_sha256 = event.user.emailSha256
            this.setConsentCategories(event.user.consentCategories)
        }
        val customEvent = TCCustomEvent(event.eventName).apply {
            pageName = event.pageName
            pageType = event.pageType

            event.parameters?.forEach { (key, value) ->
                addAdditionalProperty(key, value)
            }

            event.config?.forEach { (key, value) ->
                addAdditionalProperty(key, org.json.JSONObject(value))
            }
            // As in sendCustomEvent, entries with a null key or null list are dropped, and a null
            // id becomes an empty object.
            event.extras?.forEach { (key, ids) ->
                if (key != null && ids != null) {
                    addAdditionalProperty(
                        key,
                        ids.map { org.json.JSONObject(it ?: "{}") }
                    )
                }
            }

            addAdditionalProperty("event_name", event.eventName)
            addAdditionalProperty("userData", org.json.JSONObject().apply {
                put("loyalty", event.user.loyalty)
                put("logged", event.user.logged)
            })
        }

        Log.d("HostCommanderActApiHand", "[sendPageEvent] Receiving $event, eventName: ${event.eventName}, pageName: ${event.pageName}, pageType: ${event.pageType}.")
        Log.d("HostCommanderActApiHand", "[sendPageEvent] Sending $customEvent, name: ${customEvent.name}, pageName: ${customEvent.pageName}, pageType: ${customEvent.pageType}., additionalProperties: ${customEvent.additionalProperties}.")

        serverSide.execute(customEvent)
        result.success(true)
    }

    override fun getSdkId(result: ResultCallback) {
        // This reads the SDK id from TCCoreVariables under a fixed key and does not read
        // serverSide.
        result.success(TCCoreVariables.getInstance().getData("#TC_SDK_ID#"))
    }

    companion object
}
