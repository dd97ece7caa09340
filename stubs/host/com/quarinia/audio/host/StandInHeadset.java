package com.quarinia.audio.host;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * A stand-in for the real Bluetooth headset, for tests only. It speaks the AT protocol of
 * com.a.equalizer.at.AtCommands / DeviceCommunicationProcessor over a pair of plain streams
 * (what the RFCOMM socket carries): commands end with "\r"; each reply is written in one write,
 * with no leading CRLF, as "&lt;reply&gt;\r\nOK\r\n" or "&lt;something&gt;\r\nError\r\n".
 * Every reply is computed from the state below, which tests set up and observe.
 */
public class StandInHeadset {

    /** Compatible per DeviceIdentifier: prefix D4:4C:28 (the excluded range only covers D4:9C:28). */
    public static final String ADDRESS = "D4:4C:28:5E:A1:01";
    /** Compatible too: prefix D4:9C:28, above the excluded range D4:9C:28:10:00:01..D4:9C:28:1F:42:40. */
    public static final String PAIRING_ADDRESS = "D4:9C:28:20:00:01";
    /** NOT compatible: prefix D4:9C:28 but inside the excluded range (for negative tests). */
    public static final String EXCLUDED_ADDRESS = "D4:9C:28:10:00:02";

    /** DeviceState.DeviceStatus ordinals used most. */
    public static final int STATUS_CONNECTED = 3, STATUS_A2DP_STREAMING = 13, STATUS_LOW_BATTERY = 14;

    /** PSKEY 0296 values, as in AtCommands.isOptimizedResponse / isNotOptimizedResponse. */
    public static final String OPTIMIZED_ONE = "00000010000F0000000000060009FFE5FFEEFFFCFFCC00000000003CFD3002D0300000003000000030000000400000015300000264000003750000048600000597000006A8000007B9000008CA000009DB00000AEC00000BFD00000CFE00000D";
    public static final String OPTIMIZED_TWO = "00000010000F000000000005000AFFD6FFE7FFEEFFBE00000000003CFD3002D0300000003000000030000000400000015300000264000003750000048600000597000006A8000007B9000008CA000009DB00000AEC00000BFD00000CFE00000D";

    /** Flat 5 bands (500/1k/2k/5k/10k Hz, Q 1, 0 dB), profile 0, selection 0, status B0: EqConstants defaults. */
    public static final String FLAT_EQ_PAYLOAD = "000000B001F4100003E8100007D010001388100027101000";

    private static final String OK_TAIL = "\r\nOK\r\n";
    private static final String ERROR_TAIL = "\r\nError\r\n";

    private int batteryLevel = 90;              // percent, 0..100
    private int status = STATUS_CONNECTED;      // DeviceState.DeviceStatus ordinal, 0..15
    private int voltage = 3900;                 // mV, 0..0xFFFF
    private int orientation = 0;                // BSR orientation type, 0..3
    private String stateVersion = "0102";       // BSR [5,9), free form
    private int fwMajor = 5, fwMinor = 3, fwPatch = 1;
    private String name = "My Headset";
    private boolean optimized = false;
    private String eqPayload = FLAT_EQ_PAYLOAD;
    private final List<String> commands = new ArrayList<>();

    /** Runs the command loop on a daemon thread; it ends when the app closes its side. */
    public Thread start(InputStream fromApp, OutputStream toApp) {
        Thread t = new Thread(() -> serve(fromApp, toApp), "StandInHeadset");
        t.setDaemon(true);
        t.start();
        return t;
    }

    private void serve(InputStream in, OutputStream out) {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        try {
            int b;
            while ((b = read(in)) != -1) {
                if (b == '\n') continue;
                if (b != '\r') { line.write(b); continue; }
                String cmd = new String(line.toByteArray(), StandardCharsets.ISO_8859_1);
                line.reset();
                if (cmd.isEmpty()) continue;
                out.write(answer(cmd).getBytes(StandardCharsets.ISO_8859_1));
                out.flush();
            }
        } catch (IOException endOfLink) {
            // the app closed its side: the loop ends
        }
    }

    /**
     * Reads a byte. A pipe whose last writing thread has ended stays open for the app's next
     * write; only its closing ends the link.
     */
    private static int read(InputStream in) throws IOException {
        while (true) {
            try {
                return in.read();
            } catch (IOException e) {
                if (!"Write end dead".equals(e.getMessage()) && !"Pipe broken".equals(e.getMessage())) {
                    throw e;
                }
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                return -1;
            }
        }
    }

    /** The full reply (with its OK or Error tail) to one command without its "\r". */
    public synchronized String answer(String cmd) {
        commands.add(cmd);
        String reply = reply(cmd);
        return reply != null ? reply + OK_TAIL : "ERR " + cmd + ERROR_TAIL;
    }

    private String reply(String cmd) {
        switch (cmd) {
            case "AT+BSR=":
                return "BSR: " + stateVersion + String.format("%02d%02X8%03X%04X", orientation, status, batteryLevel, voltage);
            case "AT+BTR=":
                return "BTR: " + eqPayload;
            case "AT+BPR=0293":
                return String.format("BPR: 0293,000000000000%02d%d%d", fwMajor, fwMinor, fwPatch);
            case "AT+BPR=028C":
            case "AT+BPR=0108":
                return "BPR: " + cmd.substring(7) + "," + encodeName(name);
            case "AT+BPR=0296":
                return "BPR: 0296," + (optimized ? OPTIMIZED_ONE : OPTIMIZED_TWO);
        }
        if (cmd.startsWith("AT+BTS=2,")) {
            String payload = cmd.substring(9).toUpperCase();
            if (!isValidEqPayload(payload)) return null;
            eqPayload = payload;
            return "BTS: 2";
        }
        if (cmd.startsWith("AT+BPS=028C,")) {
            String decoded = decodeName(cmd.substring(12));
            if (decoded == null) return null;
            name = decoded;
            return "BPS: 028C";
        }
        if (cmd.startsWith("AT+BPS=0296,")) {
            String value = cmd.substring(12).toUpperCase();
            boolean one = !value.isEmpty() && OPTIMIZED_ONE.startsWith(value);
            boolean two = !value.isEmpty() && OPTIMIZED_TWO.startsWith(value);
            if (one == two) return null;   // neither, or too short to tell them apart
            optimized = one;
            return "BPS: 0296";
        }
        return null;
    }

    /** "PS RR GG SS" then (SS high nibble >> 1) bands of "FFFF QQ gg", all hex (EqConverter.parseEqString). */
    static boolean isValidEqPayload(String p) {
        if (p.length() < 8 || !p.matches("[0-9A-F]+")) return false;
        int bands = Character.digit(p.charAt(6), 16) >> 1;
        return bands == 5 && p.length() == 8 + 8 * bands;
    }

    /** As DeviceNameConverter.convertDeviceNameToHex: UTF-8 hex (lower case), "00"-padded to 4n, bytes of each word swapped. */
    public static String encodeName(String name) {
        StringBuilder hex = new StringBuilder();
        for (byte b : name.getBytes(StandardCharsets.UTF_8)) hex.append(String.format("%02x", b & 0xFF));
        if (hex.length() % 4 != 0) hex.append("00");
        return swapWords(hex.toString());
    }

    /** As DeviceNameConverter.convertHexToDeviceName: swap bytes of each word, drop ONE trailing 00, UTF-8 decode. Null if malformed. */
    public static String decodeName(String hex) {
        if (hex.length() % 4 != 0 || !hex.matches("[0-9A-Fa-f]*")) return null;
        String h = swapWords(hex);
        if (h.endsWith("00")) h = h.substring(0, h.length() - 2);
        byte[] bytes = new byte[h.length() / 2];
        for (int i = 0; i < bytes.length; i++) bytes[i] = (byte) Integer.parseInt(h.substring(2 * i, 2 * i + 2), 16);
        return new String(bytes, StandardCharsets.UTF_8);
    }

    private static String swapWords(String hex) {
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < hex.length(); i += 4) out.append(hex, i + 2, i + 4).append(hex, i, i + 2);
        return out.toString();
    }

    private static int check(int value, int min, int max, String what) {
        if (value < min || value > max) throw new IllegalArgumentException(what + " out of range: " + value);
        return value;
    }

    // ---- state for tests ----

    public synchronized int getBatteryLevel() { return batteryLevel; }
    public synchronized void setBatteryLevel(int percent) { batteryLevel = check(percent, 0, 100, "battery level"); }
    public synchronized int getStatus() { return status; }
    public synchronized void setStatus(int deviceStatusOrdinal) { status = check(deviceStatusOrdinal, 0, 15, "status"); }
    public synchronized int getVoltage() { return voltage; }
    public synchronized void setVoltage(int millivolts) { voltage = check(millivolts, 0, 0xFFFF, "voltage"); }
    public synchronized int getOrientation() { return orientation; }
    public synchronized void setOrientation(int type) { orientation = check(type, 0, 3, "orientation"); }

    /** Firmware as the app reports it, e.g. "5.3.1". */
    public synchronized String getFirmware() { return fwMajor + "." + fwMinor + "." + fwPatch; }
    /** major 0..99, minor and patch 0..9 (the reply has 2 + 1 + 1 digits). */
    public synchronized void setFirmware(int major, int minor, int patch) {
        fwMajor = check(major, 0, 99, "major");
        fwMinor = check(minor, 0, 9, "minor");
        fwPatch = check(patch, 0, 9, "patch");
    }

    /** The name answered for both PSKEY 028C and 0108; AT+BPS=028C changes it. */
    public synchronized String getName() { return name; }
    public synchronized void setName(String name) {
        if (name == null) throw new IllegalArgumentException("name is null");
        this.name = name;
    }

    public synchronized boolean isOptimized() { return optimized; }
    public synchronized void setOptimized(boolean optimized) { this.optimized = optimized; }

    /** The EQ payload of AT+BTS=2,&lt;payload&gt; / BTR: &lt;payload&gt; (upper-case hex). */
    public synchronized String getEqPayload() { return eqPayload; }
    public synchronized void setEqPayload(String payload) {
        String p = payload == null ? "" : payload.toUpperCase();
        if (!isValidEqPayload(p)) throw new IllegalArgumentException("bad EQ payload: " + payload);
        eqPayload = p;
    }

    /** Every command received so far, in order, without its "\r". */
    public synchronized List<String> getCommands() { return new ArrayList<>(commands); }
    public synchronized void clearCommands() { commands.clear(); }
}
