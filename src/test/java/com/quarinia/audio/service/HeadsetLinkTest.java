/*
 * Joins HeadsetServiceManager, HeadsetService and the shadowed Bluetooth stack against a paired
 * StandInHeadset with battery 70 and firmware 6.1.2. Before each test, listeners record every
 * reply as a short string in heard, then the manager connects and waits for the connect-time
 * replies. Most tests send a command, wait for the headset's state to change, clear heard, and
 * request the value back, so only the fresh reply can satisfy the wait. One test runs a
 * DeviceConnectionCommunicator on its own, and the last disconnects and checks the link is closed.
 */
package com.quarinia.audio.service;

import android.os.Looper;

import com.a.equalizer.DeviceConnectionCommunicator;
import com.a.equalizer.EqConverter;
import com.a.equalizer.EqSettings;
import com.quarinia.audio.controller.HeadsetEQMode;
import com.quarinia.audio.host.BluetoothHost;
import com.quarinia.audio.host.StandInHeadset;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static com.quarinia.audio.Host.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The headset link as the app joins it: HeadsetServiceManager, HeadsetService and the Bluetooth
 * stack below it, against the stand-in headset.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {BluetoothHost.DeviceShadow.class, BluetoothHost.AdapterShadow.class})
public class HeadsetLinkTest {

    private StandInHeadset headset;
    private HeadsetService service;
    // Listener events as strings such as "battery 70", appended in arrival order.
    private final List<Object> heard = new ArrayList<>();

    @Before
    public void connect() {
        BluetoothHost.install();
        headset = BluetoothHost.addPairedHeadset(StandInHeadset.ADDRESS, "Stand-in");
        headset.setBatteryLevel(70);
        headset.setFirmware(6, 1, 2);
        final HeadsetServiceManager manager = new HeadsetServiceManager();
        manager.initialize(RuntimeEnvironment.getApplication());
        idleUntil("the service", () -> manager.getService() != null);
        service = manager.getService();
        service.registerBatteryLevelListener(level -> heard.add("battery " + level));
        service.registerFirmwareVersionListener(version -> heard.add("firmware " + version));
        service.registerDeviceNameListener(name -> heard.add("name " + name));
        service.registerDeviceOptimizationListener((profile, name, applied) -> heard.add("optimized " + applied));
        // Only band 0's frequency and gain are reported, which is enough to recognise a given EQ.
        service.registerEQListener(eq -> heard.add("eq " + eq.getFrequency((byte) 0) + " " + eq.getGain((byte) 0)));
        manager.connectCompatible();
        // Five listeners are registered and the first test expects a reply from each, so five
        // events plus a connected service mark the end of connecting.
        idleUntil("the connect-time replies", () -> heard.size() >= 5 && service.isConnected());
    }

    @Test
    public void connectingReadsTheHeadsetState() {
        // Connecting sends exactly these commands in this order, starting with the battery read.
        assertEquals(Arrays.asList("AT+BSR=", "AT+BPR=0293", "AT+BPR=028C", "AT+BPR=0108", "AT+BPR=0296", "AT+BTR="),
                headset.getCommands());
        assertTrue(heard.toString(), heard.containsAll(Arrays.asList(
                "battery 70", "firmware 6.1.2", "name Stand-in", "optimized false", "eq 500 0")));
        assertEquals(StandInHeadset.ADDRESS, service.getConnectedDevice().getAddress());
    }

    @Test
    public void sentEqIsWhatTheHeadsetReturns() {
        EqSettings eq = EqConverter.parseEqString("000000B3003C0B0600FA16FD03E820000FA010F42EE0080C");
        service.sendEq(eq, HeadsetEQMode.INSTALLED);
        // The headset must store the exact payload that was parsed, so the EQ goes through parse
        // and send unchanged.
        idleUntil("the EQ", () -> headset.getEqPayload().equals("000000B3003C0B0600FA16FD03E820000FA010F42EE0080C"));
        heard.clear();
        service.requestEq();
        // The read-back is expected to report band 0 as 60 and 6.
        idleUntil("the EQ read back", () -> heard.contains("eq 60 6"));
    }

    @Test
    public void renamingChangesTheHeadsetsName() {
        // true means the service accepted the name and sent it.
        assertTrue(service.setDeviceName("Kitchen"));
        idleUntil("the new name", () -> headset.getName().equals("Kitchen"));
        heard.clear();
        service.requestDeviceName();
        idleUntil("the name read back", () -> heard.contains("name Kitchen"));
    }

    @Test
    public void optimizationFlipsTheHeadsetsFlag() {
        service.applyOptimization(true);
        idleUntil("the flag", () -> headset.isOptimized());
        heard.clear();
        service.requestDeviceOptimization();
        idleUntil("the flag read back", () -> heard.contains("optimized true"));
    }

    @Test
    public void aCommunicatorDestroyedRightAfterAConnectRequestDropsTheQueuedSteps() {
        DeviceConnectionCommunicator communicator = new DeviceConnectionCommunicator(RuntimeEnvironment.getApplication());
        communicator.connect(StandInHeadset.ADDRESS);
        // destroy runs before the looper, so the queued connect steps run against a destroyed
        // communicator; the test passes if idling throws nothing.
        communicator.destroy();
        // The connect steps were queued on the main looper; run now, they would use what destroy released.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void disconnectClosesTheLink() {
        final List<String> events = new ArrayList<>();
        // Records which callbacks fire, in order.
        service.registerConnectionListener(new HeadsetService.ConnectionListener() {
            @Override
            public void onConnectionFailed() {
                events.add("reset");
            }

            @Override
            public void onConnected(android.bluetooth.BluetoothDevice connectedDevice) {
                events.add("connected");
            }

            @Override
            public void onDisconnected() {
                events.add("disconnected");
            }
        });
        service.disconnect();
        idleUntil("the disconnect", () -> !service.isConnected());
        // Only onDisconnected fires, with neither a reset nor a reconnect.
        assertEquals(Arrays.asList("disconnected"), events);
        assertEquals(null, service.getConnectedDevice());
        // With no connected device, the request is refused and returns false.
        assertFalse(service.requestStateAndBattery());
    }
}
