package com.a.equalizer;

import com.a.equalizer.at.AtCommands;
import com.jaldero.equalizer.connection.BluetoothCommunicationState;
import com.quarinia.audio.exception.AudioException;
import com.quarinia.audio.util.Logger;

/**
 * This class takes care of reading and writing commands from/to the Bluetooth device in a byte-array basis
 * <p>
 * The device state notification reports the device status as a hex value, where:
 * <p>
 * state
 * 0 = DeviceLimbo
 * 1 = DeviceConnectable
 * 2 = DeviceConnDiscoverable
 * 3 = DeviceConnected
 * 4 = DeviceOutgoingCallEstablish
 * 5 = DeviceIncomingCallEstablish
 * 6 = DeviceActiveCallSCO
 * 7 = DeviceTestMode
 * 8 = DeviceThreeWayCallWaiting
 * 9 = DeviceThreeWayCallOnHold
 * 10 = DeviceThreeWayMulticall
 * 11 = DeviceIncomingCallOnHold
 * 12 = DeviceActiveCallNoSCO
 * 13 = DeviceA2DPStreaming
 * 14 = DeviceLowBattery
 */

public class DeviceCommunicationProcessor {

    private static final String TAG = "DeviceCommunicationProcessor";

    private final DeviceInfo deviceState;
    private DeviceCommunicator.CommunicatorListener listener;


    /**
     * The processor writes parsed fields into this shared DeviceInfo, which the communicator also
     * reads.
     */
    public DeviceCommunicationProcessor(DeviceInfo deviceState) {

        this.deviceState = deviceState;
    }

    public void setListener(DeviceCommunicator.CommunicatorListener listener) {
        this.listener = listener;
    }

    /**
     * These methods only build command bytes; sending them and receiving the reply happen
     * elsewhere.
     */
    public byte[] askDeviceState() {
        Logger.debug(TAG, "askDeviceState");
        return AtCommands.readDeviceStateCommand();
    }

    public byte[] askDeviceProfile() {
        Logger.debug(TAG, "askDeviceProfile");
        return AtCommands.readAllBandsCommand();
    }

    public byte[] askDeviceFirmware() {
        Logger.debug(TAG, "askDeviceFirmware");
        return AtCommands.readPskey0293Command();
    }

    public byte[] askStaticDeviceName() {
        Logger.debug(TAG, "askStaticDeviceName");
        return AtCommands.readPskey0108Command();
    }

    public byte[] askDeviceName() {
        Logger.debug(TAG, "askDeviceName");
        return AtCommands.readPskey028CCommand();
    }

    public byte[] renameDeviceName(String deviceName) throws AudioException {
        // Throws AudioException for an invalid name before any command bytes are built.
        String newDeviceName = DeviceNameConverter.convertDeviceNameToHex(deviceName);
        Logger.debug(TAG, "renameDeviceName: " + deviceName + ", newDeviceName: " + newDeviceName);
        return AtCommands.storePskey028CCommand(newDeviceName);
    }

    public byte[] askDeviceOptimized() {
        Logger.debug(TAG, "askDeviceOptimized");
        return AtCommands.readPskey0296Command();
    }

    public byte[] buildOptimizeCommand(boolean optimize) {
        // One of two fixed payloads is chosen by the flag; a readback is matched with
        // isOptimizedResponse/isNotOptimizedResponse.
        return AtCommands.storePskey0296Command(optimize ? "00000010000F0000000000060009FFE5FFEEFFFCFFCC00000000003CFD3002D0"
                : "00000010000F000000000005000AFFD6FFE7FFEEFFBE00000000003CFD3002D0");
    }


    /**
     * Builds the command that stores the settings currently held in the device state on the device.
     */
    public byte[] buildSettingsCommand(EqSettings settings) {
        // The encoded settings are the ones stored in the device state, not the argument, so they
        // must be set before this is called.
        return encodeSettings(deviceState.getEqSettings(), true);
    }

    public DeviceType getDeviceType() {
        return DeviceIdentifier.getDeviceType(deviceState.getDevice());
    }

    private byte[] encodeSettings(EqSettings newSettings, boolean saveSettings) {
        return AtCommands.buildEqSettingsCommand(newSettings, saveSettings);
    }


    //--------------------------------------------------------------------------
    //      >>     Device notification parsing, validation & routing    >>
    //--------------------------------------------------------------------------

    /**
     * Handles incoming notification about changed device state. Updates the in-memory cache and
     * notifies the listener
     *
     * @param state - the new state of the device
     */
    protected void onDeviceStateMessage(BluetoothCommunicationState state) {
        // The state is cached before the listener runs, so a listener that reads the device state
        // sees the new value.
        deviceState.setState(state);

        if (listener != null) {
            listener.onDeviceStateChanged(state);
        }
    }

    /**
     * Reads a message from the device. If it is an OK response, it will be split and each part routed
     * individually for further processing; otherwise the error is logged.
     *
     * @param msg the message as received from he device
     */
    protected void processInStream(String msg) {
        // A message that is not OK as a whole is only logged; none of its parts are routed.
        if (!AtCommands.isOkResponse(msg)) {
            logMessageError(msg);
        } else {
            // One read can carry several responses, and each is routed on its own.
            for (String message : AtCommands.splitOkResponses(msg)) {
                routeMessage(message);
            }
        }
    }

    /**
     * Routes the individual message to the correct handler for further processing
     * @param message - message to route to the correct handler
     */
    void routeMessage(String message) {
        // The first matching check wins, so reordering these can change how an ambiguous message
        // is handled.
        if (AtCommands.isDeviceStateResponse(message)) {
            processDeviceTotalState(message);
        } else if (AtCommands.isSingleBandResponse(message)){
            Logger.debug(TAG, "Filter single settings was set successfully");
        } else if (AtCommands.isAllBandsResponse(message)) {
            processFilterSettings(message);
        } else if (AtCommands.isPskeyResponse(message)) {
            processPsKey(message);
        } else if (AtCommands.isPskeyStoreResponse(message)) {
            Logger.debug(TAG, "Pskey was stored successfully: " + message);
        } else if (AtCommands.isSpeakerNormalResponse(message)) {
            Logger.debug(TAG, "Speaker orientation was set successfully.");
        } else {
            Logger.error(TAG, "processInStreamMsg: invalid message, does not start with a recognizeable token, message=<" + message + ">");
        }
    }

    /**
     * Processes the reported device state and notifies the interested parties
     *
     * @param message - the message that flags the state
     */
    void processDeviceTotalState(String message) {
        Logger.info(TAG, "Got device totalState=" + message);


        try {
            // The message is read at fixed offsets: chars 5-8 version, 9-10 orientation type,
            // 11-12 status, 13 battery scale flag, 14-16 battery level, 17-20 voltage. A shorter
            // message throws, is caught below, and keeps any fields already set.
            deviceState.setVersion(message.substring(5, 9));

            // The two hex digits index DeviceStatus by ordinal, so the enum order must match the
            // device codes; an index past the end throws and is caught.
            DeviceState.DeviceStatus state = DeviceState.DeviceStatus.values()[Integer.parseInt(message.substring(11, 13), 16)];
            deviceState.setStatus(state);

            int batteryLevel = Integer.parseInt(message.substring(13, 14), 16);
            // Flag 8 means the raw value is used as is; any other flag multiplies it by 20. For
            // example, flag 8 with raw 0x05A gives 90, and another flag with raw 0x003 gives 60.
            batteryLevel = (batteryLevel == 0x08) ? 1 : 20;
            batteryLevel = batteryLevel * Integer.parseInt(message.substring(14, 17), 16);
            // 95 or more is reported as full, and negatives are floored at 0, so the listener sees
            // 0..100.
            if (batteryLevel >= 95) {
                batteryLevel = 100;
            }
            if (batteryLevel < 0) {
                batteryLevel = 0;
            }
            deviceState.setBatteryLevel(batteryLevel); // battery percent

            int batteryVoltage = Integer.parseInt(message.substring(17, 21), 16);
            deviceState.setBatteryVoltage(batteryVoltage); // battery voltage in mV

            // Battery listeners are notified before orientation parsing, so they still fire if the
            // later steps throw.
            notifyBatteryInfo();

            // This is parsed as decimal, not hex. Type 01 or 03 inverts the alternate polarity and
            // 02 or 03 inverts the polarity, so 03 sets both.
            int type = Integer.parseInt(message.substring(9, 11));
            if (type == 0x01 || type == 0x03) {
                deviceState.setAlternatePolarity(DeviceState.SpeakerOrientation.INVERTED);
            } else {
                deviceState.setAlternatePolarity(DeviceState.SpeakerOrientation.NORMAL);
            }
            applySpeakerOrientation(type);

            Logger.info(TAG, "Device state: version=" + deviceState.getVersion() + ", state=" + deviceState.getStatus() + ", batLevel=" + deviceState.getBatteryLevel() + ", batVoltage(mv)=" + deviceState.getBatteryVoltage() + ", speakerOrientation= " + getSpeakerOrientation());

        } catch (Exception ex) {
            Logger.error(TAG, "processInStreamMsg: invalid state, message='" + message + "', exception=" + ex.getMessage(), ex);
        }
    }

    /**
     * Null when no device is known. FREEDOM reports the opposite of isInverted; other types report
     * the stored polarity.
     */
    DeviceState.SpeakerOrientation getSpeakerOrientation() {
        return getDeviceType() != null ? getDeviceType().equals(DeviceType.FREEDOM) ? (deviceState.isInverted() ? DeviceState.SpeakerOrientation.NORMAL : DeviceState.SpeakerOrientation.INVERTED) : deviceState.getPolarity() : null;
    }

    /**
     * Processes the reported filter settings encoded in the message provided
     * @param message - message with filter settings encoded
     */
    private void processFilterSettings(String message) {
        Logger.debug(TAG, "Filter Settings value is: " + message);

        // A null parse result is ignored: the stored settings stay unchanged and no one is notified.
        EqSettings settings = EqConverter.parseEqString(AtCommands.stripAllBandsPrefix(message));
        if (settings != null){
            deviceState.setEqSettings(settings);
            notifyFilterSettings();
        }
    }

    /**
     * Extracts PSKey information from the message and processes it
     * @param message - message with PSKey
     */
    private void processPsKey(String message) {
        Logger.info(TAG, "processPsKey: msg: " + message);
        readPsKey(AtCommands.stripPskeyPrefix(message));
    }

    /**
     * Given an error message as received from the device, this method will analyse it in order to
     * pinpoint the specific error
     * @param msg - the message to analyse
     */
    private void logMessageError(String msg) {
        if (AtCommands.isErrorResponse(msg)) {
            Logger.error(TAG, "processInStreamMsg logError: error msg, message ends with error token, message=<" + msg + ">");
        } else if (msg.endsWith("\r\nUnknown Command\r\n")) {
            Logger.error(TAG, "processInStreamMsg logError: unsupported msg, message ends with Unknown Command token, message=<" + msg + ">");
        } else {
            Logger.error(TAG, "processInStreamMsg logError: invalid msg, does not end with a recognizeable token, message=<" + msg + ">");
        }
    }

    //--------------------------------------------------------------------------
    //      >>    Pskey read result processing    >>
    //--------------------------------------------------------------------------

    private boolean readPsKey(String msg) {
        // read PsKey result
        Logger.debug(TAG, "readPsKey: msg: " + msg);
        boolean success = true;
        try {
            // Layout: a four-char key number, one separator char, then the value from index 5.
            String pskeyNumber = msg.substring(0, 4);
            String pskeyValue = msg.substring(5);
            Logger.debug(TAG, "readPsKey: e - " + pskeyNumber + ", msg: " + msg);
            if (AtCommands.isPskey0293Response(pskeyNumber)) { // firmware version

                // The version comes from value chars 12-15. For example "05","3","1" gives "5.3.1"
                // and 531, because formatFirmwareNumber drops the leading zero.
                String firmwareVersion1 = formatFirmwareNumber(pskeyValue.substring(12, 14));
                String firmwareVersion2 = pskeyValue.substring(14, 15);
                String firmwareVersion3 = pskeyValue.substring(15, 16);

                String firmwareVersion = String.format("%s.%s.%s", firmwareVersion1, firmwareVersion2, firmwareVersion3);
                deviceState.setFirmware(firmwareVersion);
                // A non-digit part makes this throw; the catch returns false, but the address set
                // just above remains.
                Integer firmwareInt = Integer.valueOf(firmwareVersion1 + firmwareVersion2 + firmwareVersion3);
                deviceState.setFirmwareNumber(firmwareInt);
                Logger.debug(TAG, "readPsKey: Firmware version: " + firmwareVersion + " - " + firmwareInt);
                notifyFirmwareVersion();
            } else if (AtCommands.isPskey028CResponse(pskeyNumber)) {  // device name
                Logger.debug(TAG, "readPsKey: pskeyValue1: " + pskeyValue);
                deviceState.setDeviceName(DeviceNameConverter.convertHexToDeviceName(pskeyValue));
                Logger.debug(TAG, "readPsKey: deviceName: " + deviceState.getDeviceName());
                notifyDeviceName();
            } else if (AtCommands.isPskey0108Response(pskeyNumber)) {  // static device name
                Logger.debug(TAG, "readPsKey: pskeyValue1: " + pskeyValue);
                deviceState.setStaticDeviceName(DeviceNameConverter.convertHexToStaticDeviceName(pskeyValue));
                Logger.debug(TAG, "readPsKey: static deviceName: " + deviceState.getStaticDeviceName());
            } else if (AtCommands.isPskey0296Response(pskeyNumber)){   //Optimized
                Logger.debug(TAG, "readPsKey: pskeyValue1: " + pskeyValue);
                if (AtCommands.isOptimizedResponse(pskeyValue)) {
                    notifyOptimization(true);
                } else if (AtCommands.isNotOptimizedResponse(pskeyValue)) {
                    notifyOptimization(false);
                } else {
                    Logger.error(TAG, "Optimization read error - readPsKey: pskey - " + pskeyNumber + ", value: " + pskeyValue);
                }
            }
            Logger.debug(TAG, "Read Pskey return: " + "PSkeyNumber=" + pskeyNumber + ", " + "PskeyValue=" + pskeyValue);
        } catch (Exception ex) {
            Logger.error(TAG, "processInStreamMsg: invalid pskey read return value, msg='" + msg + "', exception=" + ex, ex);
            success = false;
        }

        return success;
    }

    /**
     * Returns the input unchanged when it is not an integer; null passes through.
     */
    String formatFirmwareNumber(String firmwareVersion1) {
        if (firmwareVersion1 != null) {
            try {
                firmwareVersion1 = String.valueOf(Integer.valueOf(firmwareVersion1));
            }catch (NumberFormatException ex) {
                Logger.warn(TAG, "Could not convert first part of firmward version to an Integer: " + firmwareVersion1);
            }
        }
        return firmwareVersion1;
    }

    private void applySpeakerOrientation(int type) {
        if (type == 0x02 || type == 0x03) {
            deviceState.setPolarity(DeviceState.SpeakerOrientation.INVERTED);
        } else {
            deviceState.setPolarity(DeviceState.SpeakerOrientation.NORMAL);
        }
    }

    /**
     * Only this notifier catches listener exceptions; the others rely on the callers' try blocks.
     */
    private void notifyBatteryInfo() {
        if (listener != null)
            try {
                Logger.info(TAG, "notifyOfBatteryInfoReceived");
                listener.onBatteryLevel(deviceState.getBatteryLevel());

            } catch (Exception ex) {
                Logger.error(TAG, "notifyOfBatteryInfoReceived - Exception thrown.", ex);
            }
    }

    private void notifyFirmwareVersion() {
        if (listener != null) {
            listener.onFirmwareVersionChanged(deviceState.getFirmware());
        }
    }

    private void notifyFilterSettings() {
        if (listener != null) {
            listener.onSettingsChanged(deviceState.getEqSettings());
        }
    }

    private void notifyDeviceName() {
        if (listener != null) {
            listener.onDeviceNameChanged(deviceState.getDeviceName());
        }
    }

    private void notifyOptimization(boolean value) {
        if (listener != null) {
            // Passes whatever firmware number and static name are cached, so the 0293 and 0108
            // keys should be read before 0296.
            listener.onDeviceProfileChanged(deviceState.getFirmwareNumber(), deviceState.getStaticDeviceName(), value);
        }

    }
}
