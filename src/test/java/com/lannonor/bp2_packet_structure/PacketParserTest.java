/*
 * Unit tests for PacketParser and Packet_v0 built on two ready frames: an ECG frame with value 72
 * and three samples, and an SKT frame with value 3650.
 */
package com.lannonor.bp2_packet_structure;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.util.Arrays;

public class PacketParserTest {
    /**
     * The payload length is 0x08: two value bytes 0x0048 = 72, then the samples 0x0001, 0xFFFE and
     * 0x012C, which decode to 1, -2 and 300.
     */
    private static final byte[] ECG = bytes(0xA5, 0x03, 0x08, 0x00, 0x48, 0x00, 0x01, 0xFF, 0xFE, 0x01, 0x2C);
    /**
     * A payload length of 2 holds only the value 0x0E42 = 3650, so no samples follow.
     */
    private static final byte[] SKT = bytes(0xA5, 0x04, 0x02, 0x0E, 0x42);

    /**
     * Takes ints so that bytes above 0x7F need no casts at the call site; the cast keeps the low 8
     * bits.
     */
    private static byte[] bytes(int... values) {
        byte[] bytes = new byte[values.length];
        for (int i = 0; i < values.length; i++) bytes[i] = (byte) values[i];
        return bytes;
    }

    @Test
    public void frameSplitAnywhereComesOutWholeOnce() {
        PacketParser parser = new PacketParser();
        // The frame is split into 2, 5 and 4 bytes. After the first chunk the header is
        // incomplete, and after the second only 7 of 11 bytes are present, so get must return null
        // both times.
        parser.add(ECG, 0, 2);
        assertNull(parser.get());
        parser.add(ECG, 2, 5);
        assertNull(parser.get());
        parser.add(ECG, 7, 4);
        assertArrayEquals(ECG, parser.get());
        // A returned frame is removed from the buffer, so the next get finds nothing.
        assertNull(parser.get());
    }

    @Test
    public void framesComeOutInOrderAndLeadingBytesAreSkipped() {
        byte[] stream = new byte[2 + ECG.length + SKT.length];
        // Two leading bytes, neither of them 0xA5, must be skipped before the ECG frame.
        stream[0] = 0x12; stream[1] = 0x34;
        System.arraycopy(ECG, 0, stream, 2, ECG.length);
        System.arraycopy(SKT, 0, stream, 2 + ECG.length, SKT.length);
        PacketParser parser = new PacketParser();
        parser.add(stream, 0, stream.length);
        assertArrayEquals(ECG, parser.get());
        assertArrayEquals(SKT, parser.get());
        assertNull(parser.get());
    }

    @Test
    public void packetTellsItsKindAndDecodesValues() {
        assertTrue(new Packet_v0().isEmpty());
        assertTrue(new Packet_v0("S-PATCH2", "mac", bytes(0xA5, 0x01, 0x00)).isDeviceID());
        assertTrue(new Packet_v0("S-PATCH2", "mac", bytes(0xA5, 0x02, 0x00)).isFirmwareVersion());

        Packet_v0 ecg = new Packet_v0("S-PATCH2", "mac", ECG);
        assertFalse(ecg.isEmpty() || ecg.isDeviceID() || ecg.isSKTdata());
        assertTrue(ecg.isECGdata());
        assertEquals(72, ecg.data);
        assertEquals(Arrays.asList(1, -2, 300), ecg.rawData);

        Packet_v0 skt = new Packet_v0("S-PATCH2", "mac", SKT);
        assertTrue(skt.isSKTdata());
        assertEquals(3650, skt.data);
        assertTrue(skt.rawData.isEmpty());
    }
}
