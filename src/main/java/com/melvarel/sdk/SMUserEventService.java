/*
 * Sends queued user events to the web service one at a time on the service's own HandlerThread.
 * Each start posts a message with no operation, and the handler moves one event from the events
 * manager's queue into pendingEvents and sends the head if nothing is in flight. The postEvent
 * callback posts sendNext after success or a 4xx reply, or retryAfter2Seconds after a 5xx reply.
 * The static SMManager flags hasFailedUserEvents and lastEventSendFailure carry failures over to
 * the next service instance.
 */
package com.melvarel.sdk;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;

import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * Service sending the queued user events one by one
 */
public class SMUserEventService extends Service {

    /**
     * Posted as Message.obj; a null obj marks a start request from onStartCommand.
     */
    enum ServiceOperation {
        sendNext,retryAfter2Seconds
    }

    private WebServiceManager webServiceManager;
    ServiceHandler serviceHandler;
    /**
     * Counts send attempts for the head event and is set to 1 before its first send. On 5xx,
     * attempt 1 fails and it becomes 2, attempt 2 fails and it becomes 3, and attempt 3 fails and
     * the events are stored, so each event gets three tries.
     */
    int retryCount;
    ConcurrentLinkedQueue pendingEvents;
    /**
     * True from the first send until the queue empties or sending gives up; while true, a start
     * only enqueues.
     */
    boolean processing = false;

    /* Handler that receives messages from the thread */
    class ServiceHandler extends Handler {
        public ServiceHandler(Looper looper) {
            super(looper);
        }
        @Override
        public void handleMessage(Message msg) {

            // A null obj comes from onStartCommand. Each start moves one queued event into
            // pendingEvents, and sending begins only if nothing is in flight. A start with nothing
            // queued stops the service only if nothing is in flight.
            if(msg.obj == null){

                if(!getSMManager().getEventsManager().eventQueue.isEmpty()){

                    SMEvent event = getSMManager().getEventsManager().eventQueue.remove();
                    // Uses equals, so an event already pending, such as one reloaded in onCreate,
                    // is not queued twice.
                    if(!pendingEvents.contains(event)) {
                        pendingEvents.add(event);
                    }

                    if(!processing) {

                        processing = true;
                        SMEvent e = (SMEvent) pendingEvents.peek();
                        if (e != null) {
                            // An event that failed more than 3 times is not resent within 120000
                            // ms, which is 2 minutes, of the last failure. The events are stored
                            // and flagged and the service stops instead.
                            if(e.failureCount > 3 &&  (System.currentTimeMillis() - SMManager.lastEventSendFailure) <= 120000){
                                processing = false;
                                getSMManager().getEventsManager().storeEvents(getApplicationContext());
                                SMManager.hasFailedUserEvents = true;
                                stopSelf();
                            } else{
                                retryCount = 1;
                                sendEvent(e);
                            }
                        }
                    }

                } else if(!processing) {
                    stopSelf();
                }

            } else if(msg.obj == ServiceOperation.retryAfter2Seconds){

                // A Handler made without arguments binds to the calling thread's Looper, here the
                // service thread, so the delayed retry resends the same head event there.
                Handler handler = createHandler();
                handler.postDelayed(() -> {
                    sendEvent((SMEvent) pendingEvents.peek());
                }, 2000);

            } else if(msg.obj == ServiceOperation.sendNext) {

                if(!pendingEvents.isEmpty()) {
                    // Drops the head, which is the event just sent or refused with a 4xx reply.
                    pendingEvents.remove();

                    retryCount = 1;
                    if (!pendingEvents.isEmpty())
                        sendEvent((SMEvent) pendingEvents.peek());
                    else {
                        processing = false;
                        stopSelf();
                    }
                } else {
                    processing = false;
                    stopSelf();
                }
            }
        }
    }

    private void sendMessage(ServiceOperation obj) {

        Message msg = serviceHandler.obtainMessage();
        msg.obj = obj;
        serviceHandler.sendMessage(msg);
    }

    Handler createHandler() {
        return new Handler();
    }

    SMManager getSMManager(){
        return SMManager.getInstance();
    }

    WebServiceManager getWebServiceManager() {

        if (webServiceManager == null) {
            webServiceManager = new WebServiceManager();
        }

        return webServiceManager;
    }

    void sendEvent(final SMEvent event) {

        getWebServiceManager().postEvent(
                this,
                event,
                true,
                new SMCallback() {
                    @Override
                    public void onError(int errCode, Exception exception) {

                        // 5xx replies are retried and 4xx replies drop the event; any code below
                        // 400 stores the events and stops without dropping or retrying.
                        if(errCode >= 500){

                            if(retryCount < 3){
                                retryCount++;
                                event.failureCount++;
                                dispatchOperation(SMUserEventService.this, ServiceOperation.retryAfter2Seconds);
                            } else {
                                event.failureCount++;
                                // The flag makes onCreate reload the events, and the time stamp
                                // feeds the 2-minute gate on events with failureCount over 3.
                                getSMManager().getEventsManager().storeEvents(getApplicationContext());
                                SMManager.hasFailedUserEvents = true;
                                SMManager.lastEventSendFailure = System.currentTimeMillis();
                                stopSelf();
                            }

                        } else if(errCode >= 400){

                            dispatchOperation(SMUserEventService.this, ServiceOperation.sendNext);

                        } else {

                            getSMManager().getEventsManager().storeEvents(getApplicationContext());
                            stopSelf();

                        }
                    }

                    @Override
                    public void onSuccess(String response) {

                        dispatchOperation(SMUserEventService.this, ServiceOperation.sendNext);

                    }
                });

    }

    @Override
    public void onCreate() {

        SMLog.i("SM_SDK", "SMUserEventService is starting");

        pendingEvents = new ConcurrentLinkedQueue();
        // Reloads events left by a failed earlier run, only those whose type name starts with
        // "User", and clears the flag so they load once.
        if(SMManager.hasFailedUserEvents) {
            SMManager.hasFailedUserEvents = false;
            for (SMEvent event : getSMManager().getEventsManager().storedEvents) {
                if (event.type.toString().startsWith("User"))
                    pendingEvents.add(event);
            }
        }

        // All queue handling runs on this one background thread, so handler messages are handled
        // in order without blocking the main thread.
        HandlerThread thread = new HandlerThread("SMUserEventService-thread", 5);
        thread.start();

        Looper serviceLooper = thread.getLooper();
        serviceHandler = new ServiceHandler(serviceLooper);

    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        sendMessage(null);

        // START_NOT_STICKY: if the system kills the service, it is not restarted until the next
        // start request.
        return START_NOT_STICKY;

    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onDestroy() {
        // Quitting the looper ends the background thread and drops any messages still queued.
        serviceHandler.getLooper().quit();
        pendingEvents = null;
        SMLog.i("SM_SDK", "SMUserEventService is being destroyed");
    }

    static void dispatchOperation(SMUserEventService smUserEventService, ServiceOperation operation) {
        smUserEventService.sendMessage(operation);
    }

}
