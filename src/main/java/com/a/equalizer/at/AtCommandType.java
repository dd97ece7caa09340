/*
 * Pairs each AT command prefix with the prefix its reply starts with. AtCommands appends arguments
 * and a carriage return to command, and matches or strips responsePrefix.
 */
package com.a.equalizer.at;

enum AtCommandType {

    READ_PSKEY("AT+BPR=", "BPR: "),
    STORE_PSKEY("AT+BPS=", "BPS: "),
    READ_DEVICE_STATE("AT+BSR=", "BSR: "),
    STORE_FILTER_SINGLE_BAND_SETTINGS("AT+BTS=3,", "BTS: "),
    STORE_FILTER_ALL_BANDS_SETTINGS("AT+BTS=2,", "BTS: "),
    READ_FILTER_ALL_BANDS_SETTINGS("AT+BTR=", "BTR: "),
    SPEAKER_NORMAL("AT+BCM=478F", "BCM: "),
    SPEAKER_INVERTED("AT+BCM=4790", "BCM: ");

    final String command;
    final String responsePrefix;

    AtCommandType(String command, String responsePrefix) {
        this.command = command;
        this.responsePrefix = responsePrefix;
    }
}
