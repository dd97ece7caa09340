/*
 * Describes Bluetooth connection progress as an immutable pair of a ConnectionStatus and a Phase.
 * Instances are built through named factory methods and passed as a Parcelable. Connected and
 * failed states carry no phase. The query methods test the status, the phase or both. Parceling
 * writes each enum ordinal, or -1 for null, and the parcel constructor reads them back in the same
 * order.
 */
package com.jaldero.equalizer.connection;

import android.os.Parcel;
import android.os.Parcelable;

public class BluetoothCommunicationState implements Parcelable {
    private final ConnectionStatus status;
    /**
     * Null for the connected and connectionFailed states.
     */
    private final Phase phase;

    /**
     * Any pairing is accepted; nothing checks that thePhase is among the status's listed phases.
     */
    public BluetoothCommunicationState(ConnectionStatus theStatus, Phase thePhase) {
        this.status = theStatus;
        this.phase = thePhase;
    }

    public static BluetoothCommunicationState start() {
        return new BluetoothCommunicationState(ConnectionStatus.WAITING, Phase.START);
    }

    public static BluetoothCommunicationState noBluetooth() {
        return new BluetoothCommunicationState(ConnectionStatus.WAITING, Phase.NO_BLUETOOTH);
    }

    public static BluetoothCommunicationState bluetoothDisabled() {
        return new BluetoothCommunicationState(ConnectionStatus.WAITING, Phase.BLUETOOTH_DISABLED);
    }

    public static BluetoothCommunicationState idle() {
        return new BluetoothCommunicationState(ConnectionStatus.WAITING, Phase.IDLE);
    }

    public static BluetoothCommunicationState paired() {
        return new BluetoothCommunicationState(ConnectionStatus.WAITING, Phase.PAIRED);
    }

    public static BluetoothCommunicationState reconnectingActive() {
        return new BluetoothCommunicationState(ConnectionStatus.SCANNING, Phase.RECONNECTING_ACTIVE);
    }

    public static BluetoothCommunicationState reconnectingCompatible() {
        return new BluetoothCommunicationState(ConnectionStatus.SCANNING, Phase.RECONNECTING_COMPATIBLE);
    }

    public static BluetoothCommunicationState connectingPaired() {
        return new BluetoothCommunicationState(ConnectionStatus.SCANNING, Phase.CONNECTING_PAIRED);
    }

    public static BluetoothCommunicationState connectingCompatiblePaired() {
        return new BluetoothCommunicationState(ConnectionStatus.SCANNING, Phase.CONNECTING_COMPATIBLE_PAIRED);
    }

    public static BluetoothCommunicationState connected() {
        // A null phase makes toString print only the status.
        return new BluetoothCommunicationState(ConnectionStatus.CONNECTED, null);
    }

    public static BluetoothCommunicationState connectionFailed() {
        return new BluetoothCommunicationState(ConnectionStatus.CONNECTION_FAILED, null);
    }

    public Phase getPhase() {
        return phase;
    }

    public boolean isWaiting() {
        return status == ConnectionStatus.WAITING;
    }

    /**
     * Tests the phase alone; no factory in this class produces DISCOVERING.
     */
    public boolean isDiscovering() {
        return phase == Phase.DISCOVERING;
    }

    public boolean isScanning() {
        // Excludes DISCOVERING so that a scanning state with that phase counts as discovering, not
        // scanning; RECONNECTING_ACTIVE under SCANNING, for example, returns true.
        return status == ConnectionStatus.SCANNING && phase != Phase.DISCOVERING;
    }

    public boolean isConnected() {
        return status == ConnectionStatus.CONNECTED;
    }

    public boolean isConnectionFailed() {
        return status == ConnectionStatus.CONNECTION_FAILED;
    }

    public boolean isNoBluetooth() {
        return phase == Phase.NO_BLUETOOTH;
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder("BluetoothCommunicationState{");
        builder.append("status=").append(status);
        // For connected(), the output is "BluetoothCommunicationState{status=CONNECTED}".
        if (phase != null) {
            builder.append(", phase=").append(phase);
        }
        builder.append('}');
        return builder.toString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Ordinals tie the parcel to the enum declaration order, so both sides must use the same
        // constant order; status is written before phase and must be read in that order.
        dest.writeInt(this.status == null ? -1 : this.status.ordinal());
        dest.writeInt(this.phase == null ? -1 : this.phase.ordinal());
    }

    protected BluetoothCommunicationState(Parcel in) {
        int tmpStatus = in.readInt();
        // An ordinal outside the enum's range makes values()[...] throw
        // ArrayIndexOutOfBoundsException.
        this.status = tmpStatus == -1 ? null : ConnectionStatus.values()[tmpStatus];
        int tmpPhase = in.readInt();
        this.phase = tmpPhase == -1 ? null : Phase.values()[tmpPhase];
    }

    /**
     * Android looks up this static CREATOR field to rebuild instances from a Parcel.
     */
    public static final Parcelable.Creator<BluetoothCommunicationState> CREATOR = new Parcelable.Creator<BluetoothCommunicationState>() {
        @Override
        public BluetoothCommunicationState createFromParcel(Parcel source) {
            return new BluetoothCommunicationState(source);
        }

        @Override
        public BluetoothCommunicationState[] newArray(int size) {
            return new BluetoothCommunicationState[size];
        }
    };
}
