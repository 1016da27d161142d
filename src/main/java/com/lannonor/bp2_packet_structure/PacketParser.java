/*
 * Buffers incoming bytes and cuts complete frames from them. add appends a chunk to one growing
 * array. get drops everything before the next start byte and returns one frame only once its
 * 3-byte header and the payload length it declares are all present. One chunk can hold several
 * frames or only part of one, so callers should call get repeatedly after each add until it
 * returns null.
 */
package com.lannonor.bp2_packet_structure;

import java.util.Arrays;

/**
 * Reassembles frames from the byte stream, however BLE notifications split it.
 * A frame is: 0xA5, the kind, the payload length N, then N payload bytes.
 */
public class PacketParser {
    public static final byte START = (byte) 0xA5;
    public static final int HEADER_LENGTH = 3;

    private byte[] mBuffer = new byte[0];

    /**
     * Appends bytes to the buffer
     * @param buffer
     * @param offset
     * @param length
     */
    public void add(byte[] buffer, int offset, int length){
        byte[] tBuffer = Arrays.copyOf(mBuffer, mBuffer.length + length);
        System.arraycopy(buffer, offset, tBuffer, mBuffer.length, length);
        mBuffer = tBuffer;
    }

    /**
     * Takes the next whole frame out of the buffer. Bytes before a start byte are dropped.
     * @return the frame, or null while no whole frame is buffered
     */
    public byte[] get(){
        int start = 0;
        while (start < mBuffer.length && mBuffer[start] != START) start++;
        mBuffer = Arrays.copyOfRange(mBuffer, start, mBuffer.length);
        if (mBuffer.length < HEADER_LENGTH) return null;
        // The length byte is read unsigned, so a frame holds at most 3 + 255 bytes; for example,
        // length 0x08 gives an 11-byte frame.
        int frameLength = HEADER_LENGTH + (mBuffer[2] & 0xFF);
        if (mBuffer.length < frameLength) return null;
        byte[] frame = Arrays.copyOf(mBuffer, frameLength);
        mBuffer = Arrays.copyOfRange(mBuffer, frameLength, mBuffer.length);
        return frame;
    }
}
