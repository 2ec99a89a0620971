package com.melvarel.sdk;

import androidx.annotation.NonNull;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.Observer;

/*
    Class handling the connections of the observers to the SDK's events
 */

public class SMObserverManager {

    /**
     * Each event stays null until first requested. The getters below create it once and then
     * always return that instance, so emitters and observers share it.
     */
    LiveEvent tokenEvent = null;
    LiveEvent deviceIdEvent  = null;
    LiveEvent inAppMessagesEvent = null;
    LiveEvent inAppContentsEvent = null;
    LiveEvent clickedButtonEvent = null;
    LiveEvent displayedMessageEvent = null;
    LiveEvent dismissedMessageEvent = null;
    LiveEvent eventEvent = null;
    LiveEvent pushReceivedEvent = null;

    /**
     * Created on first access; every later call returns the same instance.
     */
    LiveEvent getClickedButtonEvent() {

        if(clickedButtonEvent == null){
            clickedButtonEvent = createLiveEvent();
        }

        return clickedButtonEvent;
    }

    LiveEvent getDeviceIdEvent() {

        if(deviceIdEvent == null){
            deviceIdEvent = createLiveEvent();
        }

        return deviceIdEvent;
    }

    LiveEvent getEventEvent() {

        if(eventEvent == null){
            eventEvent = createLiveEvent();
        }

        return eventEvent;
    }

    LiveEvent getInAppContentsEvent() {

        if(inAppContentsEvent == null){
            inAppContentsEvent = createLiveEvent();
        }

        return inAppContentsEvent;
    }

    LiveEvent getInAppMessagesEvent() {

        if(inAppMessagesEvent == null){
            inAppMessagesEvent = createLiveEvent();
        }

        return inAppMessagesEvent;
    }

    /**
     * The single creation point for all events. Each getter calls it only while its field is null.
     */
    LiveEvent createLiveEvent() {
        return new LiveEvent();
    }

    LiveEvent getDismissedMessageEvent() {

        if(dismissedMessageEvent == null){
            dismissedMessageEvent = createLiveEvent();
        }

        return dismissedMessageEvent;
    }

    LiveEvent getDisplayedMessageEvent() {

        if(displayedMessageEvent == null){
            displayedMessageEvent = createLiveEvent();
        }

        return displayedMessageEvent;
    }

    LiveEvent getPushReceivedEvent() {

        if(pushReceivedEvent == null){
            pushReceivedEvent = createLiveEvent();
        }

        return pushReceivedEvent;
    }

    LiveEvent getTokenEvent() {

        if(tokenEvent == null){
            tokenEvent = createLiveEvent();
        }

        return tokenEvent;
    }

    /**
     * Adds passed observer for the {@link ClickedButton} from the passed {@link LifecycleOwner}.
     *
     * @param owner    {@link LifecycleOwner} which controls the observer
     * @param observer {@link Observer} that will be called with new available {@link ClickedButton}
     */
    public void observeClickedButton(@NonNull final LifecycleOwner owner, @NonNull final Observer<ClickedButton> observer) {
        // Delegates with sticky false, so only clicks emitted after this call are delivered.
        this.observeClickedButton(owner, observer, false);
    }

    /**
     * Adds passed observer for the deviceId from the passed {@link LifecycleOwner}.
     *
     * @param owner    {@link LifecycleOwner} which controls the observer
     * @param observer {@link Observer} that will be called with new available deviceId
     */
    public void observeDeviceId(@NonNull final LifecycleOwner owner, @NonNull final Observer<String> observer) {
        // Delegates with sticky false, so a device id emitted earlier is not replayed.
        this.observeDeviceId(owner, observer, false);
    }

    /**
     * Adds passed observer for the dismissed {@link SMInAppMessage} from the passed {@link LifecycleOwner}.
     *
     * @param owner    {@link LifecycleOwner} which controls the observer
     * @param observer {@link Observer} that will be called with new available {@link SMInAppMessage}
     */
    public void observeDismissedMessage(@NonNull final LifecycleOwner owner, @NonNull final Observer<SMInAppMessage> observer) {
        // Delegates with sticky false, so only dismissals after this call are delivered.
        this.observeDismissedMessage(owner, observer, false);
    }

    /**
     * Adds passed observer for the displayed {@link SMInAppMessage} from the passed {@link LifecycleOwner}.
     *
     * @param owner    {@link LifecycleOwner} which controls the observer
     * @param observer {@link Observer} that will be called with new available {@link SMInAppMessage}
     */
    public void observeDisplayedMessage(@NonNull final LifecycleOwner owner, @NonNull final Observer<SMInAppMessage> observer) {
        // Delegates with sticky false, so only displays after this call are delivered.
        this.observeDisplayedMessage(owner, observer, false);
    }

    /**
     * Adds passed observer for the {@link SMEvent} from the passed {@link LifecycleOwner}.
     *
     * @param owner    {@link LifecycleOwner} which controls the observer
     * @param observer {@link Observer} that will be called with new available {@link SMEvent}
     */
    public void observeEvent(@NonNull final LifecycleOwner owner, @NonNull final Observer<SMEvent> observer) {
        // Delegates with sticky false, so earlier events are not replayed.
        this.observeEvent(owner, observer, false);
    }

    /**
     * Adds passed observer for the {@link InAppMessageContent} from the passed {@link LifecycleOwner}.
     *
     * @param owner    {@link LifecycleOwner} which controls the observer
     * @param observer {@link Observer} that will be called with new available {@link InAppMessageContent}
     */
    public void observeInAppContents(@NonNull final LifecycleOwner owner, @NonNull final Observer<InAppMessageContent> observer) {
        // Delegates with sticky false, so earlier contents are not replayed.
        this.observeInAppContents(owner, observer, false);
    }

    /**
     * Adds passed observer for the {@link SMInAppMessage} from the passed {@link LifecycleOwner}.
     *
     * @param owner    {@link LifecycleOwner} which controls the observer
     * @param observer {@link Observer} that will be called with new available {@link SMInAppMessage}
     */
    public void observeInAppMessages(@NonNull final LifecycleOwner owner, @NonNull final Observer<SMInAppMessage> observer) {
        // Delegates with sticky false, so earlier messages are not replayed.
        this.observeInAppMessages(owner, observer, false);
    }

    /**
     * Adds passed observer for the received push {@link NotificationMessage} from the passed {@link LifecycleOwner}.
     *
     * @param owner    {@link LifecycleOwner} which controls the observer
     * @param observer {@link Observer} that will be called with new available {@link NotificationMessage}
     */
    public void observePushReceived(@NonNull final LifecycleOwner owner, @NonNull final Observer<NotificationMessage> observer) {
        // Delegates with sticky false, so pushes received before this call are not replayed.
        this.observePushReceived(owner, observer, false);
    }

    /**
     * Adds passed observer for the registration token from the passed {@link LifecycleOwner}.
     *
     * @param owner    {@link LifecycleOwner} which controls the observer
     * @param observer {@link Observer} that will be called with new available token
     */
    public void observeToken(@NonNull final LifecycleOwner owner, @NonNull final Observer<String> observer) {
        // Delegates with sticky false, so a token emitted earlier is not replayed.
        this.observeToken(owner, observer, false);
    }



    // with sticky

    /**
     * Adds passed observer for the {@link ClickedButton} from the passed {@link LifecycleOwner}.
     *
     * @param owner    {@link LifecycleOwner} which controls the observer
     * @param observer {@link Observer} that will be called with new available {@link ClickedButton}
     * @param sticky   Optional boolean defaulted to false. When false, the observer won't receive events that happened before the registration of {@code observer}. If true, the observer will also receive previous events
     */
    public void observeClickedButton(@NonNull final LifecycleOwner owner, @NonNull final Observer<ClickedButton> observer, boolean sticky) {
        // Goes through the getter, so registering before any click exists still attaches to the
        // instance later emissions use.
        this.getClickedButtonEvent().observe(owner, observer, sticky);
    }

    /**
     * Adds passed observer for the deviceId from the passed {@link LifecycleOwner}.
     *
     * @param owner    {@link LifecycleOwner} which controls the observer
     * @param observer {@link Observer} that will be called with new available deviceId
     * @param sticky   Optional boolean defaulted to false. When false, the observer won't receive events that happened before the registration of {@code observer}. If true, the observer will also receive previous events
     */
    public void observeDeviceId(@NonNull final LifecycleOwner owner, @NonNull final Observer<String> observer, boolean sticky) {
        // Goes through the getter, so observing before any device id is known still attaches to
        // the shared instance.
        this.getDeviceIdEvent().observe(owner, observer, sticky);
    }

    /**
     * Adds passed observer for the dismissed {@link SMInAppMessage} from the passed {@link LifecycleOwner}.
     *
     * @param owner    {@link LifecycleOwner} which controls the observer
     * @param observer {@link Observer} that will be called with new available {@link SMInAppMessage}
     * @param sticky   Optional boolean defaulted to false. When false, the observer won't receive events that happened before the registration of {@code observer}. If true, the observer will also receive previous events
     */
    public void observeDismissedMessage(@NonNull final LifecycleOwner owner, @NonNull final Observer<SMInAppMessage> observer, boolean sticky) {
        // Goes through the getter, which creates the event on first use, so observers and later
        // emissions share one instance.
        this.getDismissedMessageEvent().observe(owner, observer, sticky);
    }

    /**
     * Adds passed observer for the displayed {@link SMInAppMessage} from the passed {@link LifecycleOwner}.
     *
     * @param owner    {@link LifecycleOwner} which controls the observer
     * @param observer {@link Observer} that will be called with new available {@link SMInAppMessage}
     * @param sticky   Optional boolean defaulted to false. When false, the observer won't receive events that happened before the registration of {@code observer}. If true, the observer will also receive previous events
     */
    public void observeDisplayedMessage(@NonNull final LifecycleOwner owner, @NonNull final Observer<SMInAppMessage> observer, boolean sticky) {
        // Goes through the getter, which creates the event on first use, so observers and later
        // emissions share one instance.
        this.getDisplayedMessageEvent().observe(owner, observer, sticky);
    }

    /**
     * Adds passed observer for the {@link SMEvent} from the passed {@link LifecycleOwner}.
     *
     * @param owner    {@link LifecycleOwner} which controls the observer
     * @param observer {@link Observer} that will be called with new available {@link SMEvent}
     * @param sticky   Optional boolean defaulted to false. When false, the observer won't receive events that happened before the registration of {@code observer}. If true, the observer will also receive previous events
     */
    public void observeEvent(@NonNull final LifecycleOwner owner, @NonNull final Observer<SMEvent> observer, boolean sticky) {
        // Goes through the getter, so registering early still attaches to the instance that later
        // events use.
        this.getEventEvent().observe(owner, observer, sticky);
    }

    /**
     * Adds passed observer for the {@link InAppMessageContent} from the passed {@link LifecycleOwner}.
     *
     * @param owner    {@link LifecycleOwner} which controls the observer
     * @param observer {@link Observer} that will be called with new available {@link InAppMessageContent}
     * @param sticky   Optional boolean defaulted to false. When false, the observer won't receive events that happened before the registration of {@code observer}. If true, the observer will also receive previous events
     */
    public void observeInAppContents(@NonNull final LifecycleOwner owner, @NonNull final Observer<InAppMessageContent> observer,boolean sticky) {
        // Goes through the getter, so registering before any content arrives still attaches to the
        // shared instance.
        this.getInAppContentsEvent().observe(owner, observer, sticky);
    }

    /**
     * Adds passed observer for the {@link SMInAppMessage} from the passed {@link LifecycleOwner}.
     *
     * @param owner    {@link LifecycleOwner} which controls the observer
     * @param observer {@link Observer} that will be called with new available {@link SMInAppMessage}
     * @param sticky   Optional boolean defaulted to false. When false, the observer won't receive events that happened before the registration of {@code observer}. If true, the observer will also receive previous events
     */
    public void observeInAppMessages(@NonNull final LifecycleOwner owner, @NonNull final Observer<SMInAppMessage> observer,boolean sticky) {
        // Goes through the getter, so registering before any message arrives still attaches to the
        // shared instance.
        this.getInAppMessagesEvent().observe(owner, observer, sticky);
    }

    /**
     * Adds passed observer for the received push {@link NotificationMessage} from the passed {@link LifecycleOwner}.
     *
     * @param owner    {@link LifecycleOwner} which controls the observer
     * @param observer {@link Observer} that will be called with new available {@link NotificationMessage}
     * @param sticky   Optional boolean defaulted to false. When false, the observer won't receive events that happened before the registration of {@code observer}. If true, the observer will also receive previous events
     */
    public void observePushReceived(@NonNull final LifecycleOwner owner, @NonNull final Observer<NotificationMessage> observer,boolean sticky) {
        // Goes through the getter, so registering before the first push still attaches to the
        // shared instance.
        this.getPushReceivedEvent().observe(owner, observer, sticky);
    }

    /**
     * Adds passed observer for the registration token from the passed {@link LifecycleOwner}.
     *
     * @param owner    {@link LifecycleOwner} which controls the observer
     * @param observer {@link Observer} that will be called with new available token
     * @param sticky   Optional boolean defaulted to false. When false, the observer won't receive events that happened before the registration of {@code observer}. If true, the observer will also receive previous events
     */
    public void observeToken(@NonNull final LifecycleOwner owner, @NonNull final Observer<String> observer,boolean sticky) {
        // Goes through the getter, so registering before a token exists still attaches to the
        // shared instance.
        this.getTokenEvent().observe(owner, observer, sticky);
    }

}
