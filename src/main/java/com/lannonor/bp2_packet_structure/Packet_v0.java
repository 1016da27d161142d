/*
 * Decodes one frame into a kind code. For ECG and SKT frames it also decodes a 16-bit value and a
 * list of signed 16-bit samples. Other kinds keep only the kind, and only the no-argument
 * constructor marks a packet as empty.
 */
package com.lannonor.bp2_packet_structure;

import java.util.ArrayList;

/**
 * One frame from PacketParser, tagged with the patch's name and MAC address.
 * ECG and SKT payloads: bytes 0-1 the value (heart rate, or skin temperature in 0.01 C),
 * big-endian unsigned, then samples, each a big-endian signed 16-bit number.
 */
public class Packet_v0 {
    public static final int DEVICE_ID = 0x01;
    public static final int FIRMWARE_VERSION = 0x02;
    public static final int ECG_DATA = 0x03;
    public static final int SKT_DATA = 0x04;

    public String name;
    public String macAddress;
    public int kind;
    public int data;
    public ArrayList<Integer> rawData = new ArrayList<Integer>();
    private boolean empty;

    /**
     * Empty packet
     */
    public Packet_v0(){ empty = true; }

    /**
     * @param name
     * @param macAddress
     * @param frame a whole frame, start byte included
     */
    public Packet_v0(String name, String macAddress, byte[] frame){
        this.name = name;
        this.macAddress = macAddress;
        kind = frame[1] & 0xFF;
        if (isECGdata() || isSKTdata()) {
            int end = PacketParser.HEADER_LENGTH + (frame[2] & 0xFF);
            // This always reads bytes 3-4, so an ECG or SKT frame needs a payload of at least 2
            // bytes; for example, 0x00 0x48 gives 72.
            data = ((frame[3] & 0xFF) << 8) + (frame[4] & 0xFF);
            // Samples start after the value and stop at the payload's end. The i + 1 < end check
            // leaves out an odd trailing byte, and the short cast makes 0xFF 0xFE read as -2.
            for (int i = PacketParser.HEADER_LENGTH + 2; i + 1 < end; i += 2) rawData.add((int) (short) (((frame[i] & 0xFF) << 8) + (frame[i + 1] & 0xFF)));
        }
    }

    public boolean isEmpty(){ return empty; }
    public boolean isDeviceID(){ return kind == DEVICE_ID; }
    public boolean isFirmwareVersion(){ return kind == FIRMWARE_VERSION; }
    public boolean isECGdata(){ return kind == ECG_DATA; }
    public boolean isSKTdata(){ return kind == SKT_DATA; }
}
