/*
 * Static helpers that route registration and posting through the default EventBus instance,
 * logging each post.
 */
package com.quarinia.audio.controller.event;

import com.quarinia.audio.util.Logger;

import org.greenrobot.eventbus.EventBus;

public class EventCoordinator {
    /**
     * The isRegistered check is needed because EventBus throws when the same object is registered
     * twice.
     */
    public static void registerSubscriber(Object subscriber) {
        if (!EventBus.getDefault().isRegistered(subscriber)) {
            EventBus.getDefault().register(subscriber);
        }
    }

    public static void unregisterSubscriber(Object subscriber) {
        EventBus.getDefault().unregister(subscriber);
    }

    public static void postEvent(Object event) {
        Logger.debug("EventCoordinator", "Posting event " + event);
        EventBus.getDefault().post(event);
    }

    public static void postStickyEvent(Object event) {
        Logger.debug("EventCoordinator", "Posting sticky " + event);
        EventBus.getDefault().postSticky(event);
    }

    /**
     * Removes the stored sticky event of that class, so later subscribers no longer receive it.
     */
    public static void removeStickyEvent(Class eventClass) {
        Logger.debug("EventCoordinator", "remove sticky event " + eventClass.getSimpleName());
        EventBus.getDefault().removeStickyEvent(eventClass);
    }
}
