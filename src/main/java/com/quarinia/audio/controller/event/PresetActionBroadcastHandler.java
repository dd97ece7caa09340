/*
 * Fans preset action events from the event bus out to PresetActionHandler callbacks registered
 * under owner keys. The instance subscribes itself when the first handler is added and
 * unsubscribes when the last is removed. Install notices are posted as ordinary events. Scroll
 * requests are posted sticky, so a request made before any handler exists is delivered on
 * subscription and then cleared.
 */
package com.quarinia.audio.controller.event;

import com.quarinia.audio.event.PresetActionEvent;
import com.quarinia.audio.util.Logger;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class PresetActionBroadcastHandler {

    private final Map<Object, PresetActionHandler> handlers;

    public PresetActionBroadcastHandler() {
        handlers = new ConcurrentHashMap<>();
    }

    /**
     * ConcurrentHashMap rejects a null key or handler with NullPointerException. Subscribing
     * happens only when the map size reaches one.
     */
    public void registerPresetActionHandler(final Object obj, final PresetActionHandler handler) {
        Logger.debug("PresetActionBroadcastHandler", "registerToListenToEvents - PresetActionHandler: " + handler);
        handlers.put(obj, handler);
        if (handlers.size() == 1) {
            Logger.debug("PresetActionBroadcastHandler", "registerToListenToEvents DeviceConnectionBroadcastHandler");
            EventCoordinator.registerSubscriber(this);
        }
    }

    public void unregisterPresetActionHandler(final Object obj) {
        Logger.debug("PresetActionBroadcastHandler", "unregisterFromListeningToEvents");
        handlers.remove(obj);
        if (handlers.isEmpty()) {
            Logger.debug("PresetActionBroadcastHandler", "unregisterFromListeningToEvents DeviceConnectionMediator");
            EventCoordinator.unregisterSubscriber(this);
        }
    }

    /**
     * POSTING runs each handler on the poster's thread, so callbacks may run off the main thread.
     * Every handler receives the same action and id.
     */
    @Subscribe(threadMode = ThreadMode.POSTING, sticky = true)
    public void onPresetActionEvent(final PresetActionEvent event){
        if (!handlers.isEmpty()) {
            Logger.debug("PresetActionBroadcastHandler", "onPresetActionEvent " + event.action+" for preset id:"+event.id);
            for (PresetActionHandler handler : handlers.values()) {
                handler.onPresetAction(event.action,event.id);
            }
            // Only scroll requests are posted sticky here. Removing the request after delivery
            // stops a later subscription from scrolling to the same preset again.
            if(event.action== PresetActionType.SCROLL_REQUESTED){
                EventCoordinator.removeStickyEvent(PresetActionEvent.class);
            }
        }
        else {
            Logger.debug("PresetActionBroadcastHandler", "onPresetActionEvent - There are no subscribers. Shouldn't be getting this message.");
        }
    }

    public static void broadcastPresetInstalled(long id){
        Logger.debug("PresetActionBroadcastHandler", "broadcastPresetInstalled - id: " + id);
        EventCoordinator.postEvent(new PresetActionEvent(PresetActionType.INSTALLED,id));
    }
    public static void broadcastPresetScrollRequest(long id){
        Logger.debug("PresetActionBroadcastHandler", "broadcastPresetScrollRequest - id: " + id);
        EventCoordinator.postStickyEvent(new PresetActionEvent(PresetActionType.SCROLL_REQUESTED,id));
    }


}
