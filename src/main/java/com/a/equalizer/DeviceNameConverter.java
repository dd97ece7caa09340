package com.a.equalizer;

import com.quarinia.audio.exception.AudioException;
import com.quarinia.audio.util.Logger;

import org.apache.commons.codec.DecoderException;
import org.apache.commons.codec.binary.Hex;

import java.nio.charset.StandardCharsets;

/**
 * Converts device names to and from the hex format used by the headset.
 */
public class DeviceNameConverter {
    private static final String TAG = "i";

    public static String convertDeviceNameToHex(String deviceName) throws AudioException {
        Logger.info(TAG, "convertDeviceNameToHeadsetHex - deviceName: " + deviceName);

        // Fail quickly if it is not a valid devices name.
        if (!isValidDeviceName(deviceName)) {
            Logger.error(TAG, "convertDeviceNameToHeadsetHex - Can not convert device name " + deviceName + " as it is invalid!");
            throw new AudioException(deviceName + " is not a valid device name.");
        }
        String hexName = hexEncode(deviceName.trim());
        Logger.debug(TAG, "convertDeviceNameToHeadsetHex - hexName: " + hexName);
        // reorderHexBytes reads 4 hex chars per step, so an odd byte count gets one zero byte. For
        // example, "abc" gives 6 hex chars, padded to 8.
        if (hexName.length() % 4 != 0) {
            // need to pad hex string with NULL terminating character
            hexName += "00";
            Logger.debug(TAG, "convertDeviceNameToHeadsetHex - Updated hexName to '" + hexName + "'");
        }

        String reorderedHex = reorderHexBytes(hexName);
        Logger.info(TAG, "convertDeviceNameToHeadsetHex - reordered HEX name: " + reorderedHex);

        return reorderedHex;
    }

    /**
     * Converts the static name provided by the headset in HEX format into a readable string.
     * One known hex value is mapped to a hard coded name.
     *
     * @return the readable device name
     */
    public static String convertHexToStaticDeviceName(String deviceName) {
        Logger.info(TAG, "convertHeadsetHexToStaticDeviceName - hexName: " + deviceName);

        // Hardcode UE Hex first
        if((deviceName.equals("4555432073756F74006D"))) {
            return "Quarinia Custom";
        }
        return convertHexToDeviceName(deviceName);
    }

    /**
     * Converts a name provided by the headset in HEX format into a readable string
     * @return the readable device name, or an empty string for blank input
     */
    public static String convertHexToDeviceName(String deviceName) {
        Logger.info(TAG, "convertHeadsetHexToDeviceName - hexName: " + deviceName);

        // The length must be a multiple of 4, or reorderHexBytes throws.
        if (!deviceName.trim().isEmpty()) {
            // do not trim string as headset has trailing characters that must be taken into account
            String reorderedHex = reorderHexBytes(deviceName);

            // drop the trailing NULL terminating character
            if (reorderedHex.substring(reorderedHex.length() - 2, reorderedHex.length()).equals("00")) {
                // Removes only one trailing zero byte.
                reorderedHex = reorderedHex.substring(0, reorderedHex.length() - 2);
            }

            return hexDecodeToString(reorderedHex);
        } else {
            return "";
        }
    }

    /**
     * Indicates the device name is not too long and does not contain invalid characters. The device name is too long if it is formatted with UTF8,
     * a character encoding capable of encoding all 1,112,064 valid character code points in Unicode using one to four one-byte (8-bit) code units.
     **/
    public static boolean isValidDeviceName(String deviceName) {
        // The length check uses the trimmed UTF-8 bytes, with a maximum of 20.
        if (deviceName == null || deviceName.trim().isEmpty() || isTooLong(deviceName)) return false;

        // allow everything except new line, tab and comma characters
        if (deviceName.contains("\n") || deviceName.contains("\r") || deviceName.contains("\t") || deviceName.contains(",")) {
            return false;
        }

        return true;
    }

    public static boolean isTooLong(String deviceName) {
        // For example, 20 ASCII chars pass, while 7 three-byte chars make 21 bytes and fail.
        return getUtf8Bytes(deviceName.trim()).length > 20;
    }

    /**
     * Hex encodes the UTF-8 bytes of the given name.
     **/
    static String hexEncode(String deviceName) {
        // need to utf8 encode the character as the earpiece expects utf8 characters
        byte[] utf8Characters = getUtf8Bytes(deviceName);
        return new String(Hex.encodeHex(utf8Characters));
    }

    /**
     * Converts the HexName to a readable string
     **/
    static String hexDecodeToString(String hexName) {
        try {
            return new String(Hex.decodeHex(hexName.toCharArray()), StandardCharsets.UTF_8);
        } catch (DecoderException e) {
            Logger.error(TAG, "convertHexToString - Could not decode " + hexName, e);
        } catch (Exception ex) {
            Logger.error(TAG, "convertHexToString - Could not convert to Hex " + hexName, ex);
        }
        // Returns null when decoding fails.
        return null;
    }

    /**
     * Swaps the two bytes of every 16-bit word in the hex string, e.g. 001100aa becomes 1100aa00.
     *
     * @param hexName HEX name
     * @return reordered HEX name
     */
    static String reorderHexBytes(String hexName) {
        StringBuilder buffer = new StringBuilder();
        for (int i = 0; i < hexName.length(); i += 4) {
            // Throws if the length is not a multiple of 4.
            buffer.append(String.format("%c%c%c%c", hexName.charAt(i + 2), hexName.charAt(i + 3), hexName.charAt(i + 0), hexName.charAt(i + 1)));
        }
        return buffer.toString();
    }

    private static byte[] getUtf8Bytes(String deviceName) {
        return deviceName.getBytes(StandardCharsets.UTF_8);
    }
}
