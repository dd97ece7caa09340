/*
 * Tests the headset protocol under Robolectric. It checks the exact AT command bytes, EQ payload
 * parsing and rebuilding, name hex conversion and validation, the compatible-MAC check, and how
 * DeviceCommunicationProcessor routes reply chunks to its listener. Before each test a fresh
 * processor records every listener callback as a short string in events, and every settings object
 * in settings. Tests can therefore compare the whole callback sequence.
 */
package com.a.equalizer;

import android.bluetooth.BluetoothAdapter;

import com.a.equalizer.at.AtCommands;
import com.jaldero.equalizer.connection.BluetoothCommunicationState;
import com.quarinia.audio.exception.AudioException;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/** The headset's AT protocol: command bytes, EQ payloads, names, compatible MACs and reply parsing. */
@RunWith(RobolectricTestRunner.class) // every converter logs through Logger -> the Application
public class ProtocolTest {

    /**
     * A five-band payload whose parsed values the tests assert: 60/250/1000/4000/12000 Hz and
     * 6/-3/0/-12/12 dB, with the bass boost and loudness flags set.
     */
    private static final String SAMPLE_EQ = "000000B3003C0B0600FA16FD03E820000FA010F42EE0080C";
    /**
     * The full reply value of key 0296. buildOptimizeCommand(true) sends its first 64 characters,
     * and a reply with this value reports optimized true.
     */
    private static final String OPT_ONE = "00000010000F0000000000060009FFE5FFEEFFFCFFCC00000000003CFD3002D0"
            + "300000003000000030000000400000015300000264000003750000048600000597000006A8000007B9000008CA000009DB00000AEC00000BFD00000CFE00000D";
    /**
     * Identical to OPT_ONE except for one 24-character segment. buildOptimizeCommand(false) sends
     * its first 64 characters, and a reply with this value reports optimized false.
     */
    private static final String OPT_TWO = OPT_ONE.replace("00060009FFE5FFEEFFFCFFCC", "00C10BC5BE66D0FFFB0713AF");
    /**
     * The hex that convertDeviceNameToHex gives for "My Headset", and that convertHexToDeviceName
     * turns back into that name.
     */
    private static final String MY_HEADSET_HEX = "794d4820616573647465";

    /**
     * Callbacks in arrival order, as tags such as "battery 90".
     */
    private final List<String> events = new ArrayList<>();
    private final List<EqSettings> settings = new ArrayList<>();
    private DeviceCommunicationProcessor processor;

    @Before
    public void setUp() {
        processor = new DeviceCommunicationProcessor(new DeviceInfo());
        // Each callback appends a tag to events; onSettingsChanged also keeps the object so tests
        // can read its bands.
        processor.setListener(new DeviceCommunicator.CommunicatorListener() {
            @Override public void onDeviceStateChanged(BluetoothCommunicationState s) { events.add("state"); }
            @Override public void onBatteryLevel(int level) { events.add("battery " + level); }
            @Override public void onSettingsChanged(EqSettings s) { settings.add(s); events.add("settings"); }
            @Override public void onDeviceNameChanged(String name) { events.add("name " + name); }
            @Override public void onFirmwareVersionChanged(String fw) { events.add("firmware " + fw); }
            @Override public void onDeviceProfileChanged(Integer fw, String staticName, boolean optimized) {
                events.add("profile " + fw + " " + staticName + " " + optimized);
            }
        });
    }

    private static void assertCommand(String expected, byte[] actual) {
        // Compares the raw bytes of the expected string, which is all ASCII, and uses that string
        // as the failure message.
        assertArrayEquals(expected, expected.getBytes(), actual);
    }

    // ---- commands ----

    @Test
    public void commandsAreTheExactAtStringsEndingInCarriageReturn() throws AudioException {
        // Reads put a four-hex-digit key after AT+BPR=, and writes use AT+BPS= with key, comma and
        // hex value. Each command ends in a carriage return with no line feed.
        assertCommand("AT+BSR=\r", AtCommands.readDeviceStateCommand());
        assertCommand("AT+BTR=\r", AtCommands.readAllBandsCommand());
        assertCommand("AT+BPR=0293\r", AtCommands.readPskey0293Command());
        assertCommand("AT+BPR=028C\r", AtCommands.readPskey028CCommand());
        assertCommand("AT+BPR=0108\r", AtCommands.readPskey0108Command());
        assertCommand("AT+BPR=0296\r", AtCommands.readPskey0296Command());
        // The rename command writes the name's hex under key 028C, the same key whose reply
        // carries the name.
        assertCommand("AT+BPS=028C," + MY_HEADSET_HEX + "\r", processor.renameDeviceName("My Headset"));
        // The optimize write sends only the first 64 hex characters, 32 bytes, of the full value.
        assertCommand("AT+BPS=0296," + OPT_ONE.substring(0, 64) + "\r", processor.buildOptimizeCommand(true));
        assertCommand("AT+BPS=0296," + OPT_TWO.substring(0, 64) + "\r", processor.buildOptimizeCommand(false));
    }

    // ---- EQ payload ----

    @Test
    public void samplePayloadParsesToItsBandsAndFlags() {
        // Of the four flag bits, the sample sets only bits 2 and 1.
        EqSettings eq = EqConverter.parseEqString(SAMPLE_EQ);
        assertEquals(5, eq.getBandCount());
        assertTrue("bass boost", eq.getBit2Flag());
        assertTrue("loudness", eq.getBit1Flag());
        assertFalse(eq.getBit8Flag() || eq.getBit4Flag());
        int[] hz = {60, 250, 1000, 4000, 12000};
        // Every expected Q is a multiple of 1/16, e.g. 0.6875 = 11/16 and 1.375 = 22/16.
        float[] q = {0.6875f, 1.375f, 2f, 1f, 0.5f};
        int[] gain = {6, -3, 0, -12, 12};
        // A byte index, because the band getters take a byte band number.
        for (byte b = 0; b < 5; b++) {
            assertEquals(hz[b], eq.getFrequency(b));
            assertEquals(q[b], eq.getQ(b), 0f);
            assertEquals(gain[b], eq.getGain(b));
        }
    }

    @Test
    public void parsedPayloadIsSentBackUnchanged() {
        // Re-encoding a parsed payload with store-all true gives AT+BTS=2 followed by the
        // identical hex, so parsing drops nothing.
        assertCommand("AT+BTS=2," + SAMPLE_EQ + "\r",
                AtCommands.buildEqSettingsCommand(EqConverter.parseEqString(SAMPLE_EQ), true));
        // profile 3 / selection 10 in the first byte, flags 8 and 4 in the status byte
        String other = "3A0000BC" + SAMPLE_EQ.substring(8);
        EqSettings eq = EqConverter.parseEqString(other);
        assertEquals(3, eq.getProfileNo());
        assertEquals(10, eq.getSelectionNo());
        // The round trip must also keep profile, selection and the other flags.
        assertCommand("AT+BTS=2," + other + "\r", AtCommands.buildEqSettingsCommand(eq, true));
    }

    /**
     * With store-all false the command is AT+BTS=3 and carries only the four header bytes.
     */
    @Test
    public void singleBandStoreUsesItsOwnCommandAndSendsNoBands() {
        // status A? instead of B?, with the flags of the sample (bass boost and loudness)
        assertCommand("AT+BTS=3,000000A3\r",
                AtCommands.buildEqSettingsCommand(EqConverter.parseEqString(SAMPLE_EQ), false));
    }

    @Test
    public void outOfRangeBandValuesKeepTheDefaultsAndShortPayloadIsRejected() {
        // band 1: 10 Hz, Q 2/16, +13 dB -> each rejected, default 500 Hz / Q 1 / 0 dB kept
        EqSettings eq = EqConverter.parseEqString("000000B0000A020D" + SAMPLE_EQ.substring(16));
        assertEquals(500, eq.getFrequency((byte) 0));
        assertEquals(1f, eq.getQ((byte) 0), 0f);
        assertEquals(0, eq.getGain((byte) 0));
        // The first band falls back field by field, while the next band still parses to the
        // sample's 250 Hz, so one bad band leaves the rest intact.
        assertEquals(250, eq.getFrequency((byte) 1));
        // status B? declares 5 bands, the string holds 4
        assertNull(EqConverter.parseEqString(SAMPLE_EQ.substring(0, SAMPLE_EQ.length() - 8)));
    }

    // ---- device names ----

    @Test
    public void nameToHexSwapsEachWordAndPadsOddByteCounts() throws AudioException {
        assertEquals(MY_HEADSET_HEX, DeviceNameConverter.convertDeviceNameToHex("My Headset"));
        // "abc" is bytes 61 62 63. Padding with 00 gives an even count, and swapping each two-byte
        // word gives 6261 0063.
        assertEquals("62610063", DeviceNameConverter.convertDeviceNameToHex("abc"));
        assertEquals("a9c3", DeviceNameConverter.convertDeviceNameToHex("\u00e9")); // UTF-8 C3 A9
        // A comma is not allowed in a name, so conversion throws AudioException instead of
        // returning hex.
        try {
            DeviceNameConverter.convertDeviceNameToHex("a,b");
            fail("invalid name converted");
        } catch (AudioException expected) {
        }
    }

    @Test
    public void hexToNameSwapsBackAndDropsOneTrailingZeroByte() {
        assertEquals("My Headset", DeviceNameConverter.convertHexToDeviceName(MY_HEADSET_HEX));
        // 62610063 swaps back to 61 62 63 00, and the single trailing zero byte added as padding
        // is dropped.
        assertEquals("abc", DeviceNameConverter.convertHexToDeviceName("62610063"));
        assertEquals("\u00e9", DeviceNameConverter.convertHexToDeviceName("a9c3"));
        assertEquals("", DeviceNameConverter.convertHexToDeviceName(""));
    }

    @Test
    public void validNameIsAtMost20Utf8BytesWithoutControlCharsOrComma() {
        // The limit counts UTF-8 bytes, not characters. 20 ASCII digits pass and 21 fail; six euro
        // signs at 3 bytes each (18) pass, while seven (21) fail.
        assertTrue(DeviceNameConverter.isValidDeviceName("12345678901234567890"));
        assertFalse(DeviceNameConverter.isValidDeviceName("123456789012345678901"));
        assertTrue(DeviceNameConverter.isValidDeviceName("\u20ac\u20ac\u20ac\u20ac\u20ac\u20ac")); // 18 bytes
        assertFalse(DeviceNameConverter.isValidDeviceName("\u20ac\u20ac\u20ac\u20ac\u20ac\u20ac\u20ac")); // 21 bytes
        // Line feed, carriage return, tab and comma are rejected, as are an all-blank name and
        // null.
        for (String bad : Arrays.asList("a\nb", "a\rb", "a\tb", "a,b", "   ", null)) {
            assertFalse(String.valueOf(bad), DeviceNameConverter.isValidDeviceName(bad));
        }
    }

    // ---- compatible devices ----

    private static boolean compatible(String mac) {
        // Gets a BluetoothDevice for the MAC from the default adapter, so the real check reads its
        // address.
        return DeviceIdentifier.isFreedomDevice(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(mac));
    }

    @Test
    public void compatibleMacsHaveAKnownPrefixAndLieOutsideTheExcludedRange() {
        // Both the D4:4C:28 and D4:9C:28 prefixes pass, while a near miss like D4:4D:28 fails.
        assertTrue(compatible("D4:4C:28:15:00:00"));
        assertTrue(compatible("D4:9C:28:10:00:00"));
        // Under D4:9C:28, 10:00:01 and 1F:42:40 fail while 10:00:00 and 1F:42:41 pass. The
        // excluded range therefore lies between these two passing addresses, with both failing
        // ends inside it.
        assertFalse(compatible("D4:9C:28:10:00:01"));
        assertFalse(compatible("D4:9C:28:1F:42:40"));
        assertTrue(compatible("D4:9C:28:1F:42:41"));
        assertFalse(compatible("D4:4D:28:00:00:01"));
    }

    // ---- reply parsing ----

    @Test
    public void batteryScaleFlag8IsPercentOtherwiseTimes20AndFrom95Full() {
        // With flag 8 the level byte is a percent (0x5A is 90); without it the byte counts steps
        // of 20 (3 gives 60). Levels of 95 and up report 100, while 94 stays 94.
        processor.processInStream("BSR: 01020003805A0F3C\r\nOK\r\n"); // flag 8, 0x5A
        processor.processInStream("BSR: 0102000300030F3C\r\nOK\r\n"); // flag 0, 3 * 20
        processor.processInStream("BSR: 01020003805E0F3C\r\nOK\r\n"); // 94
        processor.processInStream("BSR: 01020003805F0F3C\r\nOK\r\n"); // 95 -> 100
        // Each chunk gives exactly one callback, with no state or other event.
        assertEquals(Arrays.asList("battery 90", "battery 60", "battery 94", "battery 100"), events);
    }

    @Test
    public void everyReplyOfAChunkIsRouted() {
        // One chunk holding two OK-terminated replies yields both callbacks in order, so the
        // processor handles each reply, not just the first.
        processor.processInStream("BSR: 01020003805A0F3C\r\nOK\r\nBTR: " + SAMPLE_EQ + "\r\nOK\r\n");
        assertEquals(Arrays.asList("battery 90", "settings"), events);
        // Index 3 is the fourth band, -12 dB in the sample.
        assertEquals(-12, settings.get(0).getGain((byte) 3));
    }

    @Test
    public void chunkEndingInErrorOrUnknownCommandGivesNoCallback() {
        // A reply followed by Error or Unknown Command instead of OK is dropped, so neither the
        // battery nor the name callback fires.
        processor.processInStream("BSR: 01020003805A0F3C\r\nError\r\n");
        processor.processInStream("BPR: 028C," + MY_HEADSET_HEX + "\r\nUnknown Command\r\n");
        assertEquals(Arrays.asList(), events);
    }

    @Test
    public void pskeyRepliesGiveFirmwareNameAndOptimizedFlag() {
        // Firmware comes from the 0293 reply and the name from 028C, while 0108 adds no event of
        // its own. A 0296 reply gives the profile event with firmware 531, the 0108 name and the
        // optimized flag.
        processor.processInStream("BPR: 0293,0000000000000531\r\nOK\r\nBPR: 028C," + MY_HEADSET_HEX + "\r\nOK\r\n"
                + "BPR: 0108," + MY_HEADSET_HEX + "\r\nOK\r\nBPR: 0296," + OPT_ONE + "\r\nOK\r\n");
        processor.processInStream("BPR: 0296," + OPT_TWO + "\r\nOK\r\n");
        // A value that matches neither full constant gives no event, as the expected list shows.
        processor.processInStream("BPR: 0296," + OPT_ONE.substring(0, 64) + "\r\nOK\r\n"); // not a constant
        assertEquals(Arrays.asList("firmware 5.3.1", "name My Headset", "profile 531 My Headset true",
                "profile 531 My Headset false"), events);
    }
}
