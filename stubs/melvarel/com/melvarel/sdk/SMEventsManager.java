// Stand-in for the Melvarel push SDK (com.melvarel.sdk, not served here): SMEventsManager: eventQueue holds events waiting for SMUserEventService;
// storedEvents holds events not yet delivered, kept in a private file so they survive a restart.
package com.melvarel.sdk;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CopyOnWriteArrayList;

public class SMEventsManager {
    static final String FILE_NAME = "sm_stored_events";

    final ConcurrentLinkedQueue<SMEvent> eventQueue = new ConcurrentLinkedQueue<>();
    final CopyOnWriteArrayList<SMEvent> storedEvents = new CopyOnWriteArrayList<>();

    void storeEvents(Context context) {
        new FileWriter().execute(context, FILE_NAME, new ArrayList<>(storedEvents));
    }

    @SuppressWarnings("unchecked")
    void loadEvents(Context context) {
        new FileReader().execute(context, FILE_NAME, result -> {
            if (result instanceof List) {
                for (SMEvent event : (List<SMEvent>) result)
                    if (!storedEvents.contains(event)) storedEvents.add(event);
                if (!storedEvents.isEmpty()) SMManager.hasFailedUserEvents = true;
            }
        });
    }

    void delivered(Context context, SMEvent event) {
        if (storedEvents.remove(event)) storeEvents(context);
    }
}
