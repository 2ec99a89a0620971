package batch

import meta.EventMetaDeserializer
import queue.QueuedEvent

class EventBatchFilter(private val eventMetaDeserializer: EventMetaDeserializer) {
    /**
     * Drops every timed event that is older than the newest timed event with the same name.
     * Events that are not timed are always kept.
     */
    fun filterLatest(batch: List<QueuedEvent>): List<QueuedEvent> {
        val timestamps = mutableMapOf<String, Long>()
        val timedEvents = mutableMapOf<QueuedEvent, DeserializedEvent.TimedEvent>()

        for (item in batch) {
            val deserialized = eventMetaDeserializer.deserialize(item.payload)
            if (deserialized is DeserializedEvent.TimedEvent) {
                timedEvents[item] = deserialized
                val name = deserialized.name
                val ts = deserialized.timestamp
                // Keeps the largest timestamp per name; the first event with a name seeds the
                // entry.
                timestamps[name] = timestamps[name]?.let { maxOf(it, ts) } ?: ts
            }
        }

        return batch.filter { item ->
            val timed = timedEvents[item] ?: return@filter true
            // Every event equal to its name's newest timestamp survives, so ties are all kept, and
            // batch order is preserved.
            timed.timestamp == timestamps.getValue(timed.name)
        }
    }
}
