/*
 * Builds AT command payloads as bytes and classifies the device's text replies. A command is an
 * AtCommandType prefix, optionally followed by a pskey and data, and toCommandBytes ends it with a
 * carriage return. Replies are split on the OK terminator, recognised by their prefix, and
 * stripped of that prefix before parsing. buildEqSettingsCommand writes an EqSettings in the same
 * hex layout EqConverter parses: profile/selection, reverb, pre-amp gain, status, then frequency,
 * Q steps and gain for each band.
 */
package com.a.equalizer.at;

import com.a.equalizer.EqConverter;
import com.a.equalizer.EqSettings;
import com.quarinia.audio.util.Logger;

import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

public class AtCommands {

    /**
     * Builds and returns the byte payload for sending an AT command to the device.
     */
    public static byte[] readDeviceStateCommand() {
        return toCommandBytes(AtCommandType.READ_DEVICE_STATE.command);
    }

    public static byte[] readAllBandsCommand() {
        return toCommandBytes(AtCommandType.READ_FILTER_ALL_BANDS_SETTINGS.command);
    }

    public static byte[] readPskey0293Command() {
        // A pskey read appends the four-digit key to the read prefix, e.g. "AT+BPR=0293\r".
        return toCommandBytes(AtCommandType.READ_PSKEY.command + "0293");
    }

    public static byte[] readPskey028CCommand() {
        return toCommandBytes(AtCommandType.READ_PSKEY.command + "028C");
    }

    public static byte[] readPskey0108Command() {
        return toCommandBytes(AtCommandType.READ_PSKEY.command + "0108");
    }

    public static byte[] storePskey028CCommand(String data) {
        // A store command puts a comma between the key and the data, and the data is appended
        // exactly as given.
        return toCommandBytes(AtCommandType.STORE_PSKEY.command + "028C," + data);
    }

    public static byte[] readPskey0296Command() {
        return toCommandBytes(AtCommandType.READ_PSKEY.command + "0296");
    }


    public static byte[] storePskey0296Command(String data) {
        return toCommandBytes(AtCommandType.STORE_PSKEY.command + "0296," + data);
    }

    /**
     * Converts command to byte array, ensuring \r suffix.
     */
    private static byte[] toCommandBytes(String command) {
        // Every payload ends with a single \r and no \n. getBytes uses the platform default
        // charset.
        String fullCommand = command + "\r";
        return fullCommand.getBytes();
    }

    public static boolean isOkResponse(String response) {
        // Only the terminator at the very end counts; an OK in the middle of the string does not.
        return response.endsWith("\r\nOK\r\n");
    }

    public static boolean isErrorResponse(String response) {
        return response.endsWith("\r\nError\r\n");
    }

    public static boolean isPskey028CResponse(String response) {
        // These compare the whole string, so a reply must first be reduced to exactly the
        // four-character key; trailing data or whitespace makes the match fail.
        return response.equals("028C");
    }

    public static boolean isPskey0108Response(String response) {
        return response.equals("0108");
    }


    public static boolean isPskey0293Response(String response) {
        return response.equals("0293");
    }


    public static boolean isPskey0296Response(String response) {
        return response.equals("0296");
    }

    public static List<String> splitOkResponses(String response) {
        // split drops trailing empty strings and the check below drops a leading one, so
        // "\r\nOK\r\nBTR: X\r\nOK\r\n" yields ["BTR: X"], and an empty response yields an empty
        // list.
        String[] parts = response.split("\r\nOK\r\n");
        // The list is copied into a LinkedList because the fixed-size list from Arrays.asList
        // can't have elements removed.
        List<String> result = new LinkedList<>(Arrays.asList(parts));
        if (!result.isEmpty() && result.get(0).isEmpty()) {
            result.remove(0);
        }
        return result;
    }

    public static String stripAllBandsPrefix(String response) {
        // Cuts off as many characters as "BTR: " has without checking them, so test with
        // isAllBandsResponse first; a shorter string throws StringIndexOutOfBoundsException.
        return response.substring(AtCommandType.READ_FILTER_ALL_BANDS_SETTINGS.responsePrefix.length());
    }

    public static String stripPskeyPrefix(String response) {
        return response.substring(AtCommandType.READ_PSKEY.responsePrefix.length());
    }

    /**
     * BSR: device state response.
     */
    public static boolean isDeviceStateResponse(String response) {
        return response.startsWith(AtCommandType.READ_DEVICE_STATE.responsePrefix);
    }

    /**
     * BTS: for single band EQ settings read or write.
     */
    public static boolean isSingleBandResponse(String response) {
        // Both the single-band and the all-bands store commands reply with this prefix, so this
        // matches either one.
        return response.startsWith(AtCommandType.STORE_FILTER_SINGLE_BAND_SETTINGS.responsePrefix);
    }

    /**
     * BTR: all bands EQ settings read response.
     */
    public static boolean isAllBandsResponse(String response) {
        return response.startsWith(AtCommandType.READ_FILTER_ALL_BANDS_SETTINGS.responsePrefix);
    }

    public static boolean isPskeyResponse(String response) {
        return response.startsWith(AtCommandType.READ_PSKEY.responsePrefix);
    }

    public static boolean isPskeyStoreResponse(String response) {
        return response.startsWith(AtCommandType.STORE_PSKEY.responsePrefix);
    }

    public static boolean isSpeakerNormalResponse(String response) {
        return response.startsWith(AtCommandType.SPEAKER_NORMAL.responsePrefix);
    }

    public static boolean isOptimizedResponse(String response) {
        // Matches only this exact reply string; any difference, including letter case, gives
        // false.
        return   "00000010000F0000000000060009FFE5FFEEFFFCFFCC00000000003CFD3002D0300000003000000030000000400000015300000264000003750000048600000597000006A8000007B9000008CA000009DB00000AEC00000BFD00000CFE00000D".equals(response);
    }

    public static boolean isNotOptimizedResponse(String response) {
        return   "00000010000F000000000005000AFFD6FFE7FFEEFFBE00000000003CFD3002D0300000003000000030000000400000015300000264000003750000048600000597000006A8000007B9000008CA000009DB00000AEC00000BFD00000CFE00000D".equals(response);
    }

    /**
     * Builds an AT command string to apply EQ settings.
     */
    public static byte[] buildEqSettingsCommand(EqSettings eqSettings, boolean allBands) {
        // Profile and selection take one hex digit each, reverb and pre-amp gain two each
        String command = allBands ? AtCommandType.STORE_FILTER_ALL_BANDS_SETTINGS.command
                : AtCommandType.STORE_FILTER_SINGLE_BAND_SETTINGS.command;
        command += HexFormatter.toPaddedHex(eqSettings.getProfileNo(),1);
        command += HexFormatter.toPaddedHex(eqSettings.getSelectionNo(),1);
        command += HexFormatter.toPaddedHex(eqSettings.getReverb(), 2);
        command += HexFormatter.toPaddedHex(eqSettings.getPreAmpGain(), 2);

        byte statusValue;
        if(allBands){
            // Both high digits give 5 bands when EqConverter shifts them (0xB >> 1 = 0xA >> 1 =
            // 5). They differ only in the lowest bit of that digit.
            statusValue = (byte) 176;// 10110000
        } else {
            statusValue = (byte) 0xA0;   // 10100000
        }

        // The flags fill the low four bits. For example, all-bands with flags 8 and 1 gives 176 |
        // 8 | 1 = 185, sent as "B9".
        if(eqSettings.getBit8Flag()) {
            statusValue = (byte) ((statusValue | 8) & 255);
        }
        if(eqSettings.getBit4Flag()) {
            statusValue = (byte) ((statusValue | 4) & 255);
        }
        if(eqSettings.getBit2Flag()) {
            statusValue = (byte) ((statusValue | 2) & 255);
        }
        if(eqSettings.getBit1Flag()) {
            statusValue = (byte) ((statusValue | 1) & 255);
        }
        command += HexFormatter.toPaddedHex(statusValue,2);

        // Only the all-bands form carries band data, and it always covers bands 0 to 4. Each band
        // is 8 hex digits, matching EqConverter, so the settings must have at least five bands or
        // getFrequency throws.
        if(allBands) {
            for(byte bandNo = 0; bandNo <= 4; bandNo++) {
                // The frequency takes four hex digits, so 500 Hz becomes "01F4".
                command += HexFormatter.toPaddedHex(eqSettings.getFrequency(bandNo),4);

                // Q is sent as its count of 1/16 steps, so 1.0 becomes 16, sent as "10".
                int qValue = EqConverter.encodeQ(eqSettings.getQ(bandNo));
                Logger.debug("ATCommandReference", "sendEqATCommand - band: " + (bandNo+1) + ", original q: " + eqSettings.getQ(bandNo) + ", qValue: " + qValue + ", hex string: " + HexFormatter.toPaddedHex(qValue, 2));

                command += HexFormatter.toPaddedHex(qValue,2);
                // A negative gain keeps the low two digits of its two's complement form, so -12
                // goes out as "F4", which setGainHex reads back as -12.
                command += HexFormatter.toPaddedHex(eqSettings.getGain(bandNo),2);
            }
        }
        Logger.debug("ATCommandReference", "sendEqATCommand - cmd: " + command);
        return toCommandBytes(command);
    }
}
