/*
 * Shows and clears a single battery-level notification. Construction registers the "default"
 * channel on Android O and later, and the builder's channel id refers to it. The notification
 * manager is looked up lazily and cached. Display is gated by a user preference, and every
 * notification uses id 0, so a new one replaces the last and removeBatteryNotification clears it.
 */
package com.quarinia.audio.notification;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;

import com.quarinia.audio.controller.DashboardActivity_;
import com.quarinia.audio.util.BatteryIconMapper;
import com.quarinia.audio.util.Logger;
import com.quarinia.audio.util.SharedPreferenceAccessor;
import com.quarinia.audio.R;

public class NotificationCreator {

    private final Context context;

    public NotificationCreator(Context context) {
        this.context = context;
        createChannel();
    }

    private void createChannel() {
        // Channels exist only from API 26; on older versions NotificationCompat ignores the
        // channel id.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String appName = context.getString(R.string.app_name);
            NotificationChannel channel =
                    new NotificationChannel("default", appName, NotificationManager.IMPORTANCE_DEFAULT);
            // Public visibility shows the full notification content on the lock screen.
            channel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
            NotificationManager manager = getNotificationManager();
            manager.createNotificationChannel(channel);
        }
    }

    private NotificationManager notificationManager;
    private NotificationManager getNotificationManager() {
        if (notificationManager == null) {
            notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        }
        return notificationManager;
    }

    public void displayBatteryNotification(int notificationValue, final String errorMessage) {
        boolean canSendNotifications = SharedPreferenceAccessor.isDisplayBatteryNotifications(context);
        if (canSendNotifications) {
            Logger.info("NotificationCreator", "displayBatteryNotification " + notificationValue);

            showBatteryNotification(notificationValue, errorMessage);
        }
    }

    private void showBatteryNotification(int value, final String errorMessage) {
        Logger.info("NotificationCreator", "displayBatteryNotification " + value);
        // Tapping the notification opens the dashboard with a flag marking it as opened from the
        // notification.
        Intent intent =
                DashboardActivity_.builder(context).setCalledFromNotification(true).get();

        int icon = new BatteryIconMapper().iconFor(value);
        // A value of 42 gives "42% " followed by the title string; %% prints a literal percent
        // sign.
        String percentage = String.format("%d%% %s", value, context.getString(R.string.battery_notification_title));
        // setOnlyAlertOnce keeps repeat posts silent while the notification is showing, and
        // auto-cancel removes it when tapped.
        NotificationCompat.Builder notificationCompatBuilder = new NotificationCompat.Builder(context, "default")
                .setSmallIcon(icon)
                .setContentTitle(percentage)
                .setContentText(errorMessage)
                .setContentIntent(PendingIntent.getActivity(context, 0, intent, 0))
                .setPriority(Notification.PRIORITY_HIGH)
                .setOnlyAlertOnce(true)
                .setAutoCancel(true);
        NotificationManager notificationManager = getNotificationManager();
        // Id 0 matches the cancel in removeBatteryNotification.
        notificationManager.notify(0, notificationCompatBuilder.build());
    }

    public void removeBatteryNotification() {
        Logger.debug("NotificationCreator", "removeBatteryNotification");
        NotificationManager notificationManager = getNotificationManager();
        notificationManager.cancel(0);
    }
}
