package com.a.equalizer;

import android.bluetooth.BluetoothDevice;
import android.util.Log;

import java.math.BigInteger;

public class DeviceIdentifier {

    static DeviceType getDeviceType(BluetoothDevice btDevice) {
        Log.d("DeviceIdentifier", "getDeviceType for " + btDevice);

        // Null for no device; otherwise FREEDOM or UNRECOGNISED_DEVICE.
        return btDevice != null ? isFreedomDevice(btDevice) ? DeviceType.FREEDOM : DeviceType.UNRECOGNISED_DEVICE : null;
    }

    public static boolean isFreedomDevice(BluetoothDevice btDevice) {
        // The address must match a known prefix and lie outside every excluded range.
        return hasAddressPrefix(btDevice, EqConstants.ADDRESS_PREFIXES) && !isAddressInRange(btDevice.getAddress(), EqConstants.EXCLUDED_RANGE_STARTS, EqConstants.EXCLUDED_RANGE_ENDS);
    }

    public static boolean matchesFreedomDevice(BluetoothDevice bluetoothDevice) {
        return isFreedomDevice(bluetoothDevice);
    }

    /**
     * Checks whether the address lies within one of the given inclusive address ranges.
     *
     * @param deviceAddress the address of the Bluetooth device
     * @param rangeStarts the lower bounds of the ranges
     * @param rangeEnds the upper bounds of the ranges
     * @return whether the device address is in one of the ranges
     */
    static boolean isAddressInRange(String deviceAddress, String[] rangeStarts, String[] rangeEnds) {
        BigInteger addressAsInteger = parseAddress(deviceAddress);
        // The arrays are paired by index, so rangeEnds must be at least as long as rangeStarts.
        for (int i = 0; i < rangeStarts.length; i++) {
            BigInteger rangeStartAsInteger = new BigInteger(rangeStarts[i].replace(":",""), 16);
            BigInteger rangeEndAsInteger = new BigInteger(rangeEnds[i].replace(":",""), 16);
            if ((rangeStartAsInteger.compareTo(addressAsInteger) <= 0) && (rangeEndAsInteger.compareTo(addressAsInteger) >= 0)) {
                return true;
            }
        }
        return false;
    }

    static BigInteger parseAddress(String address) {
        // Accepts '-' or ':' as the separator, not a mix of both.
        String replace = address.contains("-") ? "-" : ":";
        return new BigInteger(address.replace(replace, ""), 16);
    }

    private static boolean hasAddressPrefix(BluetoothDevice btDevice, String[] prefixes) {
        if (btDevice == null || btDevice.getAddress() == null) {
            return false;
        }

        for (String addressPrefix : prefixes) {
            if (btDevice.getAddress().startsWith(addressPrefix)) {
                return true;
            }
        }
        return false;
    }

}
