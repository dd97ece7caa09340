package com.a.equalizer;

/**
 * Enumeration of possible Bluetooth connection events.
 */
public enum ConnectionEvent {
    /**
     * Communication state changed
     */
    STATE_CHANGED(0, "[State Changed]"),

    /**
     * Indication that connect was completed.
     * Sent when we find matched BT devise.
     */
    CONNECT_COMPLETE(1, "[Found Matched Devices]"),

    /**
     * Discovery Complete, no success.
     * <p>
     * Discovery completed, this does not necessarily mean that
     * it was successful.
     */
    BLUETOOTH_DISCOVERY_FINISHED(2, "[Discovered Devices]"),

    /**
     * Connection failed
     */
    CONNECTION_FAILED(3, "[Connection Failed]"),

    /**
     * Connection lost
     */
    CONNECTION_LOST(4, "[Connection Lost]"),

    /**
     * Input-stream read.
     */
    HEADSET_READ(5, "[Input-Stream]"),

    /**
     * Output-stream write.
     */
    HEADSET_WRITE(6, "[Output-Stream]"),

    /**
     * Indication: BluetoothHeadset.ServiceListener() body
     */
    BLUETOOTH_HEADSET_PROFILE_CONNECTED(7, "[BluetoothHeadset ServiceListener]"),

    /**
     * Indication: BluetoothDevice.ACTION_ACL_CONNECTED
     */
    BLUETOOTH_DEVICE_CONNECTED(8, "[ACL Connected]"),

    /**
     * Indication: BluetoothDevice.ACTION_BOND_STATE_CHANGED
     */
    BOND_STATE_CHANGED(9, "[Bond State changed]"),

    /**
     * Indication:BluetoothDevice.ACTION_ACL_DISCONNECTED
     */
    BLUETOOTH_DEVICE_DISCONNECTED(10, "[ACL Disconnected]");

    /**
     * Codes travel as Message.what, and fromCode maps them back, so they must stay unique.
     */
    private final int code;
    private final String label;

    ConnectionEvent(int code, String label) {
        this.code = code;
        this.label = label;
    }

    /**
     * @return the numeric code for a given connection event.
     */
    public int getCode() {
        return code;
    }

    /**
     * Linear scan over the constants. An unknown code returns null rather than throwing, so
     * callers must check for null.
     */
    public static ConnectionEvent fromCode(int code) {
        for (ConnectionEvent connectionEvent : values()) {
            if (connectionEvent.getCode() == code) {
                return connectionEvent;
            }
        }
        return null;
    }

    @Override
    public String toString() {
        // The label, not the constant name, is what appears in log lines.
        return label;
    }
}
