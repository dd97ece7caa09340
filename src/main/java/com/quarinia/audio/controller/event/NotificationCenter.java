/*
 * Routes notification and error messages from the event bus to views registered under an owner
 * key. Plain notifications go to every registered View as delayed snackbars. Error notifications
 * go to every registered ErrorBarView, or to the Views as snackbar text when no error bar is
 * registered. The instance subscribes itself to the bus when the combined registration count is
 * exactly one, and unsubscribes once both maps are empty. Messages are posted sticky, so one sent
 * while nothing can show it waits on the bus and is removed only after it has been displayed.
 */
package com.quarinia.audio.controller.event;

import android.view.View;

import com.quarinia.audio.event.ErrorNotificationEvent;
import com.quarinia.audio.event.NotificationEvent;
import com.quarinia.audio.ui.ErrorBarView;
import com.quarinia.audio.ui.feedback.SnackbarManager;
import com.quarinia.audio.util.Logger;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class NotificationCenter {

    /**
     * Views keyed by the owner object given to registerView, so unregister needs that same key;
     * registering again under a key replaces the earlier view. Concurrent maps let registration
     * and main-thread delivery overlap.
     */
    private final Map<Object, View> viewListeners;
    /**
     * Error bars are keyed the same way but kept apart from views, because error events prefer
     * them over snackbars.
     */
    private final Map<Object,ErrorBarView>errorListeners;

    public NotificationCenter() {
        viewListeners = new ConcurrentHashMap<>();
        errorListeners = new ConcurrentHashMap<>();
    }

    /**
     * A null owner or view is only logged; nothing is registered and no bus call is made.
     */
    public void registerView(final Object obj, final View view) {
        Logger.debug("NotificationCenter", "registerToListenToEvents - view: " + view);
        if (view != null && obj != null) {
            viewListeners.put(obj,view);
            // Runs after the put so the size check already counts the new entry.
            updateEventBusRegistration();
            // The bus only hands a sticky message over when it subscribes, which may have happened
            // while just an error bar was registered; a message still waiting goes to this view.
            NotificationEvent pending = EventBus.getDefault().getStickyEvent(NotificationEvent.class);
            if (pending != null) {
                onNotification(pending);
            }
        }
        else {
            Logger.error("NotificationCenter", "registerToListenToEvents - " +
                    "Cannot register for events when view supplied is NULL.");
        }
    }
    public void registerErrorListener(final Object obj, final ErrorBarView bar){
        Logger.debug("NotificationCenter", "registerToListenToErrorEvents - view: " + bar);
        if (bar != null && obj != null) {
            errorListeners.put(obj, bar);
            updateEventBusRegistration();
        }
        else {
            Logger.error("NotificationCenter", "registerToListenToErrorEvents - " +
                    "Cannot register for events when view supplied is NULL.");
        }

    }
    private void updateEventBusRegistration() {
        // Subscription happens only when the total is exactly one. Example: the first error bar
        // with no views gives sizes 1 and 0, which subscribes; a later view makes the total two
        // and causes no further call.
        boolean isErrorHandlingWithErrorBar=errorListeners.size() == 1&&viewListeners.size()==0;
        boolean isErrorHandlingWithSnackBar=errorListeners.size() == 0&&viewListeners.size()==1;
        if (isErrorHandlingWithErrorBar || isErrorHandlingWithSnackBar) {
            Logger.debug("NotificationCenter", "registerToListenToEvents NotificationCenter");
            EventCoordinator.registerSubscriber(this);
        }
    }

    /**
     * Removes the key from both maps, since one owner may have registered a view and an error bar.
     * An unknown key leaves the maps unchanged.
     */
    public void unregister(final Object obj) {
        Logger.debug("NotificationCenter", "unregisterFromListeningToEvents");
        viewListeners.remove(obj);
        errorListeners.remove(obj);
        if (viewListeners.isEmpty()&&errorListeners.isEmpty()) {
            Logger.debug("NotificationCenter", "unregisterFromListeningToEvents NotificationCenter");
            EventCoordinator.unregisterSubscriber(this);
        }
    }

    /**
     * Runs on the main thread, which snackbar display needs. Being sticky, it also receives the
     * last NotificationEvent posted before subscribing. The sticky copy is removed only after at
     * least one view showed it; with no views it stays on the bus, where registerView can replay
     * it.
     */
    @Subscribe(threadMode = ThreadMode.MAIN, sticky = true)
    public void onNotification(final NotificationEvent event) {
        if (!viewListeners.isEmpty()) {
            Logger.debug("NotificationCenter", "onNotification for " + event.getMessage());
            for (final View view : viewListeners.values()) {
                showNotification(event, view);
            }
            EventCoordinator.removeStickyEvent(NotificationEvent.class);
        } else {
            Logger.debug("NotificationCenter", "onNotification - " +
                    "There are no subscribers. Shouldn't be getting this message.");
        }
    }

    /**
     * Error bars take precedence. With no bars, each view gets the text as an immediate snackbar
     * with no delay. With neither, the sticky error event stays on the bus.
     */
    @Subscribe(threadMode = ThreadMode.MAIN, sticky = true)
    public void onErrorNotification(final ErrorNotificationEvent event) {
        if (!this.errorListeners.isEmpty()) {
            Logger.debug("NotificationCenter", "onErrorNotification for " + event.getMessage());
            for (final ErrorBarView bar : this.errorListeners.values()) {
                showErrorNotification(event,bar);
            }
            EventCoordinator.removeStickyEvent(ErrorNotificationEvent.class);
        }
        else if (!this.viewListeners.isEmpty()) {
            for (final View view : this.viewListeners.values()) {
                showNotificationText(event.getMessage(),view);
            }
            EventCoordinator.removeStickyEvent(ErrorNotificationEvent.class);
        }
    }


    /**
     * Shows at once, unlike showNotification, which passes the event's delay to showDelayed.
     */
    private static void showNotificationText(String message,View view){
        Logger.debug("NotificationCenter", "displayNotification for NotificationEvent");
        new SnackbarManager().show(view, message);
    }
    private static void showNotification(NotificationEvent event,View view){
        Logger.debug("NotificationCenter", "displayNotification for NotificationEvent");
        new SnackbarManager().showDelayed(view, event.getMessage(), event.getDelay());
    }
    private static void showErrorNotification(ErrorNotificationEvent event, ErrorBarView bar) {
        Logger.debug("NotificationCenter", "displayNotification for ErrorNotificationEvent");
        bar.showMessage(event.getMessage());
    }

    /**
     * Static, so any code can post without holding an instance. The event is posted sticky and
     * survives until a subscribed instance with at least one view shows it.
     */
    public static void displayNotification(String message, long delay){
        Logger.debug("NotificationCenter", "displayNotification - " + message + ", delay: " + delay);
        EventCoordinator.postStickyEvent(new NotificationEvent(message, delay));
    }

}
