package com.quarinia.audio.host;

import android.bluetooth.BluetoothA2dp;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothA2dp;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothHeadset;
import org.robolectric.shadows.ShadowBluetoothSocket;

import java.io.Closeable;
import java.io.IOException;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A stand-in for the part of Android's Bluetooth stack that Robolectric leaves out, for tests
 * only. It makes stand-in headsets bonded devices of the default adapter and connected devices of
 * its A2DP and headset profile proxies, hands each RFCOMM socket opened to one of them to that
 * headset, and answers discovery and bonding with the broadcasts the system sends. A headset
 * can be switched off and on, as when it goes out of range and comes back.
 * Tests pass {@link #SHADOWS} (the two shadows below) to {@code @Config(shadows = ...)}.
 */
public final class BluetoothHost {

    /** The stand-in headsets by Bluetooth address. */
    private static final Map<String, StandInHeadset> HEADSETS = new ConcurrentHashMap<>();
    /** Headsets in pairing mode: found by discovery, bonded on createBond. */
    private static final Set<String> PAIRING = ConcurrentHashMap.newKeySet();
    /** Headsets switched off: RFCOMM connections to them fail. */
    private static final Set<String> OFF = ConcurrentHashMap.newKeySet();
    /** The headset's ends of each RFCOMM link opened to it, by address. */
    private static final Map<String, List<Closeable>> LINKS = new ConcurrentHashMap<>();

    private static BluetoothA2dp a2dp;
    private static BluetoothHeadset headsetProfile;

    private BluetoothHost() {
    }

    /**
     * Switches the default adapter on and gives it A2DP and headset profile proxies.
     */
    public static void install() {
        HEADSETS.clear();
        PAIRING.clear();
        OFF.clear();
        LINKS.clear();
        adapterShadow().setEnabled(true);
        adapterShadow().setBondedDevices(new HashSet<BluetoothDevice>());
        a2dp = Shadow.newInstanceOf(BluetoothA2dp.class);
        headsetProfile = Shadow.newInstanceOf(BluetoothHeadset.class);
        adapterShadow().setProfileProxy(BluetoothProfile.A2DP, a2dp);
        adapterShadow().setProfileProxy(BluetoothProfile.HEADSET, headsetProfile);
    }

    /**
     * Adds a headset that is paired and whose audio is connected.
     */
    public static StandInHeadset addPairedHeadset(String address, String name) {
        StandInHeadset headset = addHeadset(address, name);
        BluetoothDevice device = device(address);
        bond(device);
        connectProfiles(device, BluetoothProfile.STATE_CONNECTED);
        return headset;
    }

    /**
     * The headset goes off (or out of range): it closes its side of each open RFCOMM link, its
     * profiles disconnect and the system announces the lost link. Connecting to it fails until
     * {@link #switchOn}.
     */
    public static void switchOff(String address) throws IOException {
        OFF.add(address);
        List<Closeable> ends = LINKS.remove(address);
        if (ends != null) {
            for (Closeable end : ends) {
                end.close();
            }
        }
        announceLink(device(address), false);
    }

    /** The headset comes back: its profiles connect and the system announces its link. */
    public static void switchOn(String address) {
        OFF.remove(address);
        announceLink(device(address), true);
    }

    /**
     * Adds a headset in pairing mode: not bonded, found when the app starts a discovery.
     */
    public static StandInHeadset addPairingHeadset(String address, String name) {
        StandInHeadset headset = addHeadset(address, name);
        PAIRING.add(address);
        return headset;
    }

    public static BluetoothDevice device(String address) {
        return BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
    }

    private static StandInHeadset addHeadset(String address, String name) {
        StandInHeadset headset = new StandInHeadset();
        headset.setName(name);
        HEADSETS.put(address, headset);
        Shadow.<ShadowBluetoothDevice>extract(device(address)).setName(name);
        return headset;
    }

    private static void bond(BluetoothDevice device) {
        Shadow.<ShadowBluetoothDevice>extract(device).setBondState(BluetoothDevice.BOND_BONDED);
        Set<BluetoothDevice> bonded = new HashSet<>(BluetoothAdapter.getDefaultAdapter().getBondedDevices());
        bonded.add(device);
        adapterShadow().setBondedDevices(bonded);
    }

    private static void connectProfiles(BluetoothDevice device, int state) {
        Shadow.<ShadowBluetoothA2dp>extract(a2dp).addDevice(device, state);
        Shadow.<ShadowBluetoothHeadset>extract(headsetProfile).addDevice(device, state);
    }

    /** The headset's link comes up or goes down: its profiles follow and the system says so. */
    private static void announceLink(BluetoothDevice device, boolean up) {
        connectProfiles(device, up ? BluetoothProfile.STATE_CONNECTED : BluetoothProfile.STATE_DISCONNECTED);
        broadcast(new Intent(up ? BluetoothDevice.ACTION_ACL_CONNECTED : BluetoothDevice.ACTION_ACL_DISCONNECTED)
                .putExtra(BluetoothDevice.EXTRA_DEVICE, device));
    }

    private static ShadowBluetoothAdapter adapterShadow() {
        return Shadow.extract(BluetoothAdapter.getDefaultAdapter());
    }

    private static void broadcast(Intent intent) {
        RuntimeEnvironment.getApplication().sendBroadcast(intent);
    }

    /** The shadows that tests register. */
    public static final Class<?>[] SHADOWS = {DeviceShadow.class, AdapterShadow.class};

    @Implements(BluetoothDevice.class)
    public static class DeviceShadow extends ShadowBluetoothDevice {
        @RealObject
        private BluetoothDevice realDevice;

        /**
         * A socket to a stand-in headset carries the headset's side of the conversation. Each call
         * gives a new socket, so the app can connect again after it closed one. Connecting to a
         * headset that is off fails.
         */
        @Implementation
        @Override
        protected BluetoothSocket createRfcommSocketToServiceRecord(UUID uuid) throws IOException {
            BluetoothSocket socket = Shadow.newInstanceOf(BluetoothSocket.class);
            String address = realDevice.getAddress();
            StandInHeadset headset = HEADSETS.get(address);
            ShadowBluetoothSocket socketShadow = Shadow.extract(socket);
            if (OFF.contains(address)) {
                socketShadow.setConnectException(new IOException("read failed, socket might closed or timeout"));
            } else if (headset != null) {
                headset.start(socketShadow.getOutputStreamSink(), socketShadow.getInputStreamFeeder());
                LINKS.computeIfAbsent(address, key -> new CopyOnWriteArrayList<>()).addAll(Arrays.asList(
                        socketShadow.getInputStreamFeeder(), socketShadow.getOutputStreamSink()));
            }
            return socket;
        }

        /**
         * A headset in pairing mode accepts the bond at once. A moment later (two seconds on the
         * phone's clock) its link is up: its profiles connect and the system announces the link.
         */
        @Implementation
        @Override
        protected boolean createBond() {
            if (!PAIRING.remove(realDevice.getAddress())) {
                return false;
            }
            // Android reports BOND_BONDING first and bonds later. Here the device is bonded and a
            // single BONDED broadcast is sent within this call.
            bond(realDevice);
            Intent intent = new Intent(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
            intent.putExtra(BluetoothDevice.EXTRA_DEVICE, realDevice);
            intent.putExtra(BluetoothDevice.EXTRA_PREVIOUS_BOND_STATE, BluetoothDevice.BOND_BONDING);
            intent.putExtra(BluetoothDevice.EXTRA_BOND_STATE, BluetoothDevice.BOND_BONDED);
            broadcast(intent);
            new Handler(Looper.getMainLooper()).postDelayed(() -> announceLink(realDevice, true), 2000);
            return true;
        }
    }

    @Implements(BluetoothAdapter.class)
    public static class AdapterShadow extends ShadowBluetoothAdapter {

        /** A discovery finds every headset in pairing mode, then finishes. */
        @Implementation
        @Override
        protected boolean startDiscovery() {
            if (!super.startDiscovery()) {
                return false;
            }
            broadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_STARTED));
            // Unlike Android, which reports devices over time, this stub sends every found
            // broadcast and the finished broadcast within this one call.
            for (String address : PAIRING) {
                Intent found = new Intent(BluetoothDevice.ACTION_FOUND);
                found.putExtra(BluetoothDevice.EXTRA_DEVICE, device(address));
                found.putExtra(BluetoothDevice.EXTRA_NAME, HEADSETS.get(address).getName());
                broadcast(found);
            }
            super.cancelDiscovery();
            broadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
            return true;
        }
    }
}
