/*
 * Drives the battery notification end to end under Robolectric. Shadowed Bluetooth classes from
 * BluetoothHost supply paired headsets with battery levels, ACL and adapter-state broadcasts reach
 * the app's receivers, and results are read back from the shadow NotificationManager and
 * AlarmManager. In the background path, an ACL connect makes the app read the battery, post the
 * notification, schedule a fifteen-minute alarm and release the headset. In the Dashboard path,
 * the activity keeps the connection and schedules a job that clears everything once Bluetooth is
 * off. Each test starts from reset app state with HeadsetServiceManager bound.
 */
package com.quarinia.audio.receiver;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.firebase.jobdispatcher.JobService;
import com.quarinia.audio.Host;
import com.quarinia.audio.R;
import com.quarinia.audio.bluetooth.BluetoothStateChangeJobService;
import com.quarinia.audio.controller.DashboardActivity_;
import com.quarinia.audio.host.BluetoothHost;
import com.quarinia.audio.host.StandInHeadset;
import com.quarinia.audio.service.HeadsetServiceManager;
import com.quarinia.audio.util.SharedPreferenceAccessor;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;

import static com.quarinia.audio.Host.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The battery notification (E1): the background receiver reads the battery from the stand-in
 * headset, shows the notification and keeps the repeating alarm; Bluetooth going off removes
 * both (E2).
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {BluetoothHost.DeviceShadow.class, BluetoothHost.AdapterShadow.class})
public class BatteryNotificationTest {

    // The action on the battery alarm's PendingIntent; batteryAlarm uses it to pick that alarm out
    // from the job's alarm, which is scheduled in the same manager.
    private static final String CHECK_BATTERY = "com.quarinia.audio.check_battery_level";

    private final Application app = RuntimeEnvironment.getApplication();
    private StandInHeadset headset;
    // Bound before every test; tests read its service to see whether the headset is still held.
    private HeadsetServiceManager link;
    // Set only by openDashboard, so null tells closeTheDashboard there is nothing to tear down.
    private ActivityController<DashboardActivity_> dashboard;

    @Before
    public void pairTheHeadset() {
        Host.resetAppState();
        // Receivers the Dashboard of an earlier test registered stay in the static instance.
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        BluetoothHost.install();
        headset = BluetoothHost.addPairedHeadset(StandInHeadset.ADDRESS, "Stand-in");
        // 65 is the level the first notification reports as "65% headset battery".
        headset.setBatteryLevel(65);
        link = new HeadsetServiceManager();
        link.initialize(app);
        // Binding completes asynchronously, so idleUntil runs the looper until the service
        // appears.
        idleUntil("the service", () -> link.getService() != null);
    }

    /** The battery notification, or null. */
    public static Notification notification() {
        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        List<Notification> all = shadowOf(manager).getAllNotifications();
        // The first posted notification is treated as the battery one; an empty list means none is
        // shown.
        return all.isEmpty() ? null : all.get(0);
    }

    /** The repeating battery alarm, or null. */
    public static ShadowAlarmManager.ScheduledAlarm batteryAlarm() {
        AlarmManager manager = (AlarmManager) RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE);
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(manager).getScheduledAlarms()) {
            if (CHECK_BATTERY.equals(shadowOf(alarm.operation).getSavedIntent().getAction())) {
                return alarm;
            }
        }
        return null;
    }

    private void acl(String action, String address) {
        // The extra carries the device BluetoothHost builds for the address, in the same shape as
        // a system ACL broadcast.
        app.sendBroadcast(new Intent(action).putExtra(BluetoothDevice.EXTRA_DEVICE, BluetoothHost.device(address)));
    }

    @Test
    public void headsetConnectingShowsItsBatteryAndStartsTheAlarm() {
        connectAndShow();

        Notification shown = notification();
        assertEquals("default", shown.getChannelId());
        assertEquals("65% headset battery", shown.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Stand-in", shown.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // Level 65 picks the 60 icon; the alarm test shows level 30 picking the 40 icon.
        assertEquals(R.drawable.ic_battery_notification_60, shown.getSmallIcon().getResId());
        assertTrue(headset.getCommands().contains("AT+BSR="));
        // Tapping the notification opens the Dashboard with calledFromNotification set.
        Intent tap = shadowOf(shown.contentIntent).getSavedIntent();
        assertEquals(DashboardActivity_.class.getName(), tap.getComponent().getClassName());
        assertTrue(tap.getBooleanExtra("calledFromNotification", false));

        ShadowAlarmManager.ScheduledAlarm alarm = batteryAlarm();
        // The alarm repeats every fifteen minutes on elapsed time and carries the headset address,
        // so each firing knows which device to query.
        assertEquals(AlarmManager.ELAPSED_REALTIME, alarm.getType());
        assertEquals(AlarmManager.INTERVAL_FIFTEEN_MINUTES, alarm.getIntervalMs());
        assertEquals(StandInHeadset.ADDRESS, shadowOf(alarm.operation).getSavedIntent()
                .getStringExtra("com.quarinia.audio.device_address"));
    }

    /** The background check shows the notification, then lets go of the headset. */
    private void connectAndShow() {
        acl(BluetoothDevice.ACTION_ACL_CONNECTED, StandInHeadset.ADDRESS);
        idleUntil("the notification", () -> notification() != null);
        // Waiting for the release as well means later steps start from a disconnected headset, as
        // the background check leaves it.
        idleUntil("the headset released", () -> !link.getService().isConnected());
    }

    private void fire(ShadowAlarmManager.ScheduledAlarm alarm) {
        AlarmManager manager = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        shadowOf(manager).fireAlarm(alarm);
        // fireAlarm only delivers the intent; idling the main looper runs the receiver's queued
        // work.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void alarmChecksAgainOnlyFiveMinutesAfterTheLastCheck() {
        connectAndShow();
        headset.setBatteryLevel(30);
        headset.clearCommands();
        // Fired right after the connect-time check, so no new read happens and the title stays at
        // 65 even though the headset now reports 30.
        fire(batteryAlarm());
        assertEquals("65% headset battery", notification().extras.getCharSequence(Notification.EXTRA_TITLE).toString());

        // Moving the last-check time six minutes back clears the five-minute gap, so this firing
        // reads the battery again.
        SharedPreferenceAccessor.setLastBatteryCheckTimestamp(app, System.currentTimeMillis() - 6 * 60 * 1000);
        fire(batteryAlarm());
        idleUntil("the new level", () -> notification().extras.getCharSequence(Notification.EXTRA_TITLE).toString()
                .equals("30% headset battery"));
        assertEquals(R.drawable.ic_battery_notification_40, notification().getSmallIcon().getResId());
        // The commands were cleared earlier, so the first one recorded is this new battery read.
        assertEquals("AT+BSR=", headset.getCommands().get(0));
    }

    @Test
    public void disconnectOrBluetoothOffRemovesNotificationAndAlarm() {
        connectAndShow();
        acl(BluetoothDevice.ACTION_ACL_DISCONNECTED, StandInHeadset.ADDRESS);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(notification());
        assertNull(batteryAlarm());

        connectAndShow();
        ShadowAlarmManager.ScheduledAlarm alarm = batteryAlarm();
        // The adapter is disabled without any broadcast; only the alarm's own firing finds
        // Bluetooth off and removes both.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        fire(alarm);
        assertNull(notification());
        assertNull(batteryAlarm());
    }

    @Test
    public void aSecondHeadsetConnectingTakesOverTheNotificationAndTheAlarm() {
        connectAndShow();
        // A second bonded headset at another address, reporting 40, whose connect should retarget
        // the notification text and the alarm's address.
        BluetoothHost.addPairedHeadset(StandInHeadset.PAIRING_ADDRESS, "Second").setBatteryLevel(40);
        acl(BluetoothDevice.ACTION_ACL_CONNECTED, StandInHeadset.PAIRING_ADDRESS);
        idleUntil("the second headset's battery", () -> "Second".equals(
                notification().extras.getCharSequence(Notification.EXTRA_TEXT).toString()));
        assertEquals(StandInHeadset.PAIRING_ADDRESS, shadowOf(batteryAlarm().operation).getSavedIntent()
                .getStringExtra("com.quarinia.audio.device_address"));
    }

    @Test
    public void onlyBondedCompatibleHeadsetsWithTheSettingOnGetANotification() {
        // Three rejected cases run in one test: an excluded address, a headset that is only
        // pairing, and the compatible headset with the setting off; the final asserts show none of
        // them posted anything.
        BluetoothHost.addPairedHeadset(StandInHeadset.EXCLUDED_ADDRESS, "Other");
        acl(BluetoothDevice.ACTION_ACL_CONNECTED, StandInHeadset.EXCLUDED_ADDRESS);
        BluetoothHost.addPairingHeadset(StandInHeadset.PAIRING_ADDRESS, "Unpaired");
        acl(BluetoothDevice.ACTION_ACL_CONNECTED, StandInHeadset.PAIRING_ADDRESS);
        SharedPreferenceAccessor.setDisplayBatteryNotifications(app, false);
        acl(BluetoothDevice.ACTION_ACL_CONNECTED, StandInHeadset.ADDRESS);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(batteryAlarm());
        assertNull(notification());
    }

    /** The Dashboard connects the headset and registers the app's receivers and job. */
    private void openDashboard() {
        // setup() runs create, start and resume; the Dashboard connects the headset itself, which
        // posts the notification.
        dashboard = Robolectric.buildActivity(DashboardActivity_.class, new Intent(app, DashboardActivity_.class)).setup();
        idleUntil("the notification", () -> notification() != null);
    }

    @After
    public void closeTheDashboard() {
        if (dashboard != null) {
            // Finishes the lifecycle of the activity openDashboard started.
            dashboard.pause().stop().destroy();
        }
    }

    private void bluetoothOff() {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        // Disables the adapter and sends STATE_OFF, as the system does when Bluetooth is switched
        // off.
        app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
                .putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_OFF));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void dashboardConnectionShowsTheNotification() {
        openDashboard();
        assertEquals("65% headset battery", notification().extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        // Unlike the background check, the Dashboard path keeps the headset connected.
        assertTrue(link.getService().isConnected());
        assertEquals(StandInHeadset.ADDRESS, shadowOf(batteryAlarm().operation).getSavedIntent()
                .getStringExtra("com.quarinia.audio.device_address"));
    }

    @Test
    public void bluetoothOffRemovesNotificationAndAlarm() {
        openDashboard();
        bluetoothOff();
        assertNull(notification());
        assertNull(batteryAlarm());
    }

    @Test
    public void scheduledJobRemovesTheNotificationOnceBluetoothIsOff() {
        openDashboard();
        assertEquals(AlarmManager.ELAPSED_REALTIME, jobAlarm().getType());
        // The job's alarm repeats every 30 000 ms on elapsed time.
        assertEquals(30_000, jobAlarm().getIntervalMs());

        runJob();
        // With Bluetooth still on, a job run leaves the notification in place.
        assertTrue(notification() != null);

        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        runJob();
        assertNull(notification());
        assertNull(batteryAlarm());
    }

    private ShadowAlarmManager.ScheduledAlarm jobAlarm() {
        AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(alarms).getScheduledAlarms()) {
            // The job's alarm is recognised by the job library's execute action.
            if (JobService.ACTION_EXECUTE.equals(shadowOf(alarm.operation).getSavedIntent().getAction())) {
                return alarm;
            }
        }
        return null;
    }

    /** The job's alarm starts its service, as the system would. */
    private void runJob() {
        AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        shadowOf(alarms).fireAlarm(jobAlarm());
        Intent start;
        // getNextStartedService pops started-service intents in order; the loop skips others until
        // the job service's intent. If the queue runs out, start becomes null and the test fails.
        do {
            start = shadowOf(app).getNextStartedService();
        } while (!BluetoothStateChangeJobService.class.getName().equals(start.getComponent().getClassName()));
        // Creates the service with that intent and delivers a start command with flags 0 and start
        // id 1, as the system would.
        Robolectric.buildService(BluetoothStateChangeJobService.class, start).create().startCommand(0, 1);
        shadowOf(Looper.getMainLooper()).idle();
    }
}
