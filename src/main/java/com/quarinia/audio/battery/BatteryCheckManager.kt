/*
 * Schedules a repeating broadcast that carries a headset's name and address, and handles that
 * broadcast when it comes back through onCheckBatteryIntent. If Bluetooth is off, the handler
 * removes the notification and cancels the loop. Otherwise it runs a check at most once per five
 * minutes, based on a timestamp read from preferences. A check lazily creates a
 * HeadsetServiceManager, waits for its service, connects the headset if needed, requests battery
 * state and shows the level as a notification. The headsetServiceManager field is the shared
 * state; the connecting, failure, loss and battery-supplied paths destroy it and set it to null so
 * the next check starts fresh.
 */
package com.quarinia.audio.battery

import android.app.AlarmManager
import android.app.PendingIntent
import android.bluetooth.BluetoothDevice
import android.content.Context
import android.content.Intent
import android.os.SystemClock
import android.util.Log
import com.quarinia.audio.bluetooth.BluetoothManager
import com.quarinia.audio.receiver.BackgroundBroadcastReceiver
import com.quarinia.audio.service.HeadsetService
import com.quarinia.audio.service.HeadsetServiceManager
import com.quarinia.audio.util.Logger
import com.quarinia.audio.util.SharedPreferenceAccessor
import com.quarinia.audio.notification.NotificationCreator
import org.joda.time.DateTime

/**
 * Helper class that is used to check for headset battery level.
 */
class BatteryCheckManager(val context: Context) {
    /**
     * Null means no check is in progress. While it is non-null, later checks reuse this manager
     * and its binding instead of creating another.
     */
    private var headsetServiceManager: HeadsetServiceManager? = null
    private var notifier: NotificationCreator = NotificationCreator(context)

    /**
     * The first broadcast arrives roughly fifteen minutes after this call, not at once. Calling it
     * again replaces the single existing alarm, because AlarmManager cancels any earlier alarm
     * with a matching PendingIntent.
     */
    fun startAlarmLoop(deviceName: String?, deviceAddress: String?) {
        val intent = buildIntent(deviceName, deviceAddress)
        scheduleAlarm(intent)
    }

    private fun scheduleAlarm(intent: Intent) {
        Logger.info(TAG, "startAlarmLoop")

        // The PendingIntent matches the one in cancelAlarm only when REQUEST_CODE and the intent's
        // action, component and extras filter agree; extras are not part of that match, so one
        // alarm exists per action regardless of device, and it takes this device's extras.
        val pi = PendingIntent.getBroadcast(this.context, REQUEST_CODE, intent, PendingIntent.FLAG_UPDATE_CURRENT)
        val am = this.context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        // ELAPSED_REALTIME does not wake the device, so a broadcast due during sleep is delivered
        // after the next wake. The system may also shift inexact alarms to batch them.
        am.setInexactRepeating(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime() + AlarmManager.INTERVAL_FIFTEEN_MINUTES, AlarmManager.INTERVAL_FIFTEEN_MINUTES, pi)
    }

    /**
     * The name and address only affect extras, which play no part in PendingIntent matching, so
     * any values here cancel the one alarm.
     */
    fun stopAlarmLoop(deviceName: String?, deviceAddress: String?) {
        val intent = buildIntent(deviceName, deviceAddress)
        cancelAlarm(intent)
    }

    private fun cancelAlarm(intent: Intent) {
        Logger.info(TAG, "stopAlarmLoop")

        val pi = PendingIntent.getBroadcast(this.context, REQUEST_CODE, intent, 0)
        val am = this.context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        am.cancel(pi)
    }

    /**
     * Extras are added only when the address is non-null; the name is then stored even if it is
     * null. An intent without an address is later ignored by onCheckBatteryIntent.
     */
    private fun buildIntent(deviceName: String?, deviceAddress: String?): Intent {
        val intent = Intent(this.context, BackgroundBroadcastReceiver::class.java)
        intent.action = "com.quarinia.audio.check_battery_level"
        deviceAddress?.let {
            intent.putExtra("com.quarinia.audio.device_name", deviceName)
            intent.putExtra("com.quarinia.audio.device_address", deviceAddress)
        }
        return intent
    }

    /**
     * A stored value of 0 means no earlier check. For example, with a last check at 10:00, a call
     * at 10:03 is skipped because 10:05 is not yet past, while a call at 10:06 checks again. This
     * method reads the timestamp but does not update it.
     */
    private fun checkBatteryLevelIfNoRecentCheck(context: Context, deviceName: String?, deviceAddress: String) {
        val lastBatteryCheckTimestamp = SharedPreferenceAccessor.getLastBatteryCheckTimestamp(context)

        Logger.debug(TAG, "checkBatteryLevelIfNoRecentCheck lastBatteryCheckTimestamp: $lastBatteryCheckTimestamp")

        if (lastBatteryCheckTimestamp == 0L) {
            Logger.debug(TAG, "checkBatteryLevelIfNoRecentCheck Check battery level")
            checkBatteryLevel(deviceName, deviceAddress)
        } else {
            val lastBatteryCheckDate = DateTime(lastBatteryCheckTimestamp)
            Logger.debug(TAG, "checkBatteryLevelIfNoRecentCheck lastBatteryCheckDate: $lastBatteryCheckDate")

            if (lastBatteryCheckDate.plusMinutes(5).isBeforeNow) {
                Logger.debug(TAG, "checkBatteryLevelIfNoRecentCheck Check battery level. Last check > 5 mins ago.")
                checkBatteryLevel(deviceName, deviceAddress)
            } else {
                Logger.debug(TAG, "checkBatteryLevelIfNoRecentCheck Checked battery less than 5 mins ago, will not check again.")
            }
        }
    }

    fun removeBatteryNotificationAndStopBatteryAlarmLoop(deviceName: String?, deviceAddress: String?) {
        Logger.info(TAG, "removeBatteryNotificationAndStopBatteryAlarmLoop")
        notifier.removeBatteryNotification()
        stopAlarmLoop(deviceName, deviceAddress)
    }

    /**
     * On the first call the request is deferred until the service connects. The listener keeps
     * this call's deviceName and deviceAddress for as long as the manager lives. Later calls go
     * straight to requestBatteryIfConnected.
     */
    fun checkBatteryLevel(deviceName: String?, deviceAddress: String) {
        if (headsetServiceManager == null) {
            headsetServiceManager = HeadsetServiceManager()
            headsetServiceManager!!.addListener(object : HeadsetServiceManager.ServiceListener {
                override fun onConnected() {
                    requestBatteryIfConnected(deviceName, deviceAddress)
                }

                override fun onDisconnected() {
                    // Ignore this event as we only want to react to the onConnect event
                }
            })

            headsetServiceManager!!.initialize(context)
        } else {
            requestBatteryIfConnected(deviceName, deviceAddress)
        }
    }

    /**
     * The safe call returns quietly if the manager has already been cleared.
     */
    private fun requestBatteryIfConnected(deviceName: String?, deviceAddress: String?) {
        headsetServiceManager?.run {
            if (service.isConnected) {
                requestBatteryLevel(deviceName)
            } else if (service.isConnecting) {
                Logger.info(TAG, "requestBatteryAndDisplayNotification: Bluetooth is already connecting.")
                // The manager is dropped with its binding, so the next check builds a fresh one.
                destroy(false)
                headsetServiceManager = null
            } else {
                connectAndRequestBattery(deviceName, deviceAddress)
            }
        }
    }

    /**
     * The listener is registered before requestStateAndBattery so that a reply has somewhere to
     * go. The first battery value shows the notification and then tears the session down.
     */
    private fun requestBatteryLevel(deviceName: String?) {
        headsetServiceManager?.run {
            Log.d(TAG, "requestBatteryAndDisplayNotification: Requesting battery level. HeadsetService: ${service}")

            service.registerBatteryLevelListener(object : HeadsetService.BatteryLevelListener {
                override fun onBatteryLevelSupplied(batteryLevel: Int) {
                    notifier.displayBatteryNotification(batteryLevel, deviceName)
                    clearHeadsetServiceManager()
                }

                // Inside run, this refers to the manager, so the listener is captured first in
                // order to unregister it.
                private fun clearHeadsetServiceManager() {
                    val listener = this
                    headsetServiceManager?.run {
                        Logger.debug(TAG, "onBatteryLevelChange - clear HeadsetServiceManager. $service")

                        service.stopCommunicator()
                        service.logState()
                        service.unregisterBatteryLevelListener(listener)

                        val isAppControllingHeadsetService = SharedPreferenceAccessor.isControllingHeadsetService(context)
                        Logger.debug(TAG, "onBatteryLevelChange - isAppControllingHeadsetService: $isAppControllingHeadsetService")

                        // The headset stays connected when the preference says the app is
                        // controlling the headset service; otherwise this check's connection is
                        // closed.
                        if (!isAppControllingHeadsetService) {
                            Logger.warn(TAG, "The App is not using the HeadsetService. Disconnecting the headset to save battery power AND release the Bluetooth socket.")
                            service.disconnect()
                        }

                        destroy(false)
                        headsetServiceManager = null
                    }
                }
            })

            service.requestStateAndBattery()
        }
    }

    /**
     * A null address only logs a warning. The manager is not destroyed, so it stays set and later
     * checks reuse it.
     */
    private fun connectAndRequestBattery(deviceName: String?, deviceAddress: String?) {
        if (deviceAddress === null) {
            Logger.warn(TAG, "Attempted to request battery level but device address is null.")
        } else {
            headsetServiceManager?.run {
                Logger.debug(TAG, "requestBatteryAndDisplayNotification: Connecting to headset and requesting battery. Is app controlling headset service? ${SharedPreferenceAccessor.isControllingHeadsetService(context)}")
                connectHeadset(deviceAddress)
                addConnectionListener(object : HeadsetService.ConnectionListener {
                    override fun onConnected(connectedDevice: BluetoothDevice) {
                        // The listener removes itself and then re-enters the connected branch of
                        // requestBatteryIfConnected to request the level.
                        removeConnectionListener(this)
                        requestBatteryIfConnected(deviceName, deviceAddress)
                    }

                    override fun onConnectionFailed() {
                        Logger.warn(TAG, "onConnectionFailed: Failed to connect to headset to get battery level. $service")
                        destroy(false)
                        headsetServiceManager = null
                    }

                    override fun onDisconnected() {
                        Logger.warn(TAG, "onConnectionLost: Lost connection to headset to get battery level. $service")
                        destroy(false)
                        headsetServiceManager = null
                    }
                })
            }
        }
    }

    /**
     * This is the handler for the alarm's broadcast. A missing address makes the call do nothing
     * beyond logging.
     */
    fun onCheckBatteryIntent(intent: Intent) {
        val deviceName = intent.getStringExtra("com.quarinia.audio.device_name")
        val deviceAddress = intent.getStringExtra("com.quarinia.audio.device_address")
        if (deviceAddress != null) {
            if (BluetoothManager(context).isBluetoothEnabled()) {
                Logger.debug(TAG, "CHECK_BATTERY_INTENT - Bluetooth is enabled")
                checkBatteryLevelIfNoRecentCheck(context, deviceName, deviceAddress)

            } else {
                Logger.debug(TAG, "CHECK_BATTERY_INTENT - Bluetooth is NOT enabled")
                removeBatteryNotificationAndStopBatteryAlarmLoop(deviceName, deviceAddress)
            }
        } else {
            Logger.debug(TAG, "CHECK_BATTERY_INTENT - $deviceName + address is null")
        }
    }

    companion object {
        val TAG: String = "BatteryCheckManager"
        /**
         * Shared by scheduleAlarm and cancelAlarm so that both build matching PendingIntents.
         */
        val REQUEST_CODE: Int = 10
    }
}
