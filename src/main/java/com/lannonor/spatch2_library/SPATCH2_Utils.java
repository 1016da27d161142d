/*
 * Classifies SPATCH2 proximity from RSSI and reads fields from raw advertisement bytes at fixed
 * offsets, which scanRecord must be long enough to hold.
 */
package com.lannonor.spatch2_library;

public class SPATCH2_Utils {
    private static final int RSSI_FAR = -90;
    private static final int RSSI_NEAR = -70;

    /**
     * Compute SPATCH2 Proximity
     *
     * @param spatch2
     * @return
     */
    public static Proximity computeProximity(SPATCH2 spatch2) {
        int rssi = spatch2.getRssi();
        // Thresholds are exclusive: -91 gives FAR, -90 and -71 give NEAR, -70 and above give
        // IMMEDIATE.
        if (rssi < RSSI_FAR) {
            return Proximity.FAR;
        } else if (rssi < RSSI_NEAR) {
            return Proximity.NEAR;
        } else {
            return Proximity.IMMEDIATE;
        }
    }

    public enum Proximity {
        IMMEDIATE,
        NEAR,
        FAR
    }

    /**
     * Check SMC v1.0 Adv.
     * @param deviceName
     * @param scanRecord
     * @param scanMinor
     * @return
     */
    public static boolean isSMCv10(String deviceName, byte[] scanRecord, int scanMinor) {
        // The non-short-circuit & evaluates both sides; indexes 25 to 28 need scanRecord to hold
        // at least 29 bytes.
        if (deviceName != null && deviceName.equals("S-PATCH2") & scanRecord!=null) {
            int major=0;
            int minor=0;
            // Big-endian 16-bit values: bytes 0x12, 0x34 give 0x1234; the masks stop sign
            // extension of negative bytes.
            major = ((scanRecord[25] << 8) & 0xFF00) + (scanRecord[26] & 0xFF);
            minor = ((scanRecord[27] << 8) & 0xFF00) + (scanRecord[28] & 0xFF);
            if((major==0x5348) & (minor==scanMinor)) return true;
            else if((major==0x5041) & (minor==scanMinor)) return true;
            else return false;
        } else {
            return false;
        }
    }

    /**
     * Check SPATCH.HP v1.0 Adv.
     * @param deviceName
     * @param scanRecord
     * @param scanMinor
     * @return
     */
    public static boolean isSHPv10(String deviceName, byte[] scanRecord, int scanMinor) {
        // deviceName must not be null here, since equals is called on it directly.
        if (deviceName.equals("S-PATCH2") & scanRecord!=null) {
            int major=0;
            int minor=0;
            major = ((scanRecord[25] << 8) & 0xFF00) + (scanRecord[26] & 0xFF);
            minor = ((scanRecord[27] << 8) & 0xFF00) + (scanRecord[28] & 0xFF);
            if((major==0x9c45) & (minor==scanMinor)) return true;
            else return false;
        } else {
            return false;
        }
    }

    /**
     * get Heart Rate from SPATCH.HP v1.0 Adv.
     * @param scanRecord
     * @return
     */
    public static int getHR_SHPv10(byte[] scanRecord) {
        int hrVal=0;
        // Little-endian: byte 48 is low, 49 high, so 0x48 and 0x00 give 72; needs at least 50
        // bytes.
        if(scanRecord!=null) hrVal = ((scanRecord[49] << 8) & 0xFF00) + (scanRecord[48] & 0xFF);
        return hrVal;
    }
}
