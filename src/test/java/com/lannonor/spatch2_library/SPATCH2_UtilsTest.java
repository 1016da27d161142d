/*
 * Plain JUnit tests that pin down SPATCH2_Utils' proximity bands, advertisement checks and
 * heart-rate reading. They also cover the equality, RSSI history and ECGDataSet rules of the data
 * classes.
 */
package com.lannonor.spatch2_library;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The advertisement helpers and the library's data classes. */
public class SPATCH2_UtilsTest {

    private static SPATCH2_Utils.Proximity proximity(int rssi) {
        SPATCH2 patch = new SPATCH2("S-PATCH2", "00:11:22:33:44:55");
        patch.setRssi(rssi);
        return SPATCH2_Utils.computeProximity(patch);
    }

    /**
     * Writes major at record bytes 25-26 and minor at 27-28, high byte first.
     */
    private static byte[] record(int major, int minor) {
        byte[] record = new byte[62];
        record[25] = (byte) (major >> 8); record[26] = (byte) major;
        record[27] = (byte) (minor >> 8); record[28] = (byte) minor;
        return record;
    }

    @Test
    public void proximityBandsAtTheirEdges() {
        // The bands are: below -90 is FAR, -90 to -71 is NEAR, and -70 and up is IMMEDIATE.
        assertEquals(SPATCH2_Utils.Proximity.FAR, proximity(-91));
        assertEquals(SPATCH2_Utils.Proximity.NEAR, proximity(-90));
        assertEquals(SPATCH2_Utils.Proximity.NEAR, proximity(-71));
        assertEquals(SPATCH2_Utils.Proximity.IMMEDIATE, proximity(-70));
    }

    @Test
    public void advertisementKindsByMajorAndMinor() {
        // Either of the two majors shown is accepted, but the minor must equal the last argument
        // and the name must match.
        assertTrue(SPATCH2_Utils.isSMCv10("S-PATCH2", record(0x5348, 7), 7));
        assertTrue(SPATCH2_Utils.isSMCv10("S-PATCH2", record(0x5041, 7), 7));
        assertFalse(SPATCH2_Utils.isSMCv10("S-PATCH2", record(0x5348, 8), 7));
        assertFalse(SPATCH2_Utils.isSMCv10("Other", record(0x5348, 7), 7));
        assertTrue(SPATCH2_Utils.isSHPv10("S-PATCH2", record(0x9C45, 7), 7));
        assertFalse(SPATCH2_Utils.isSHPv10("S-PATCH2", record(0x5348, 7), 7));
    }

    @Test
    public void heartRateIsLittleEndian() {
        byte[] record = new byte[62];
        // Bytes 48-49 are read low byte first, so 0x4B, 0x01 gives 0x014B = 331; a null record
        // gives 0.
        record[48] = 0x4B; record[49] = 0x01;
        assertEquals(0x014B, SPATCH2_Utils.getHR_SHPv10(record));
        assertEquals(0, SPATCH2_Utils.getHR_SHPv10(null));
    }

    @Test
    public void patchIsEqualByMacAndDropsReadingsOlderThan5s() {
        SPATCH2 patch = new SPATCH2("S-PATCH2", "00:11:22:33:44:55");
        // Equality goes by MAC alone and ignores the name.
        assertEquals(patch, new SPATCH2("Other", "00:11:22:33:44:55"));
        assertNotEquals(patch, new SPATCH2("S-PATCH2", "00:11:22:33:44:66"));

        patch.setRssi(-50);
        patch.setRssi(-60);
        // Ages the first reading to 5.1 s and the second to 4 s. The next setRssi drops only the
        // first, which leaves two readings with the newest one current.
        patch.rssi_time_list.get(0).timeMillis -= 5100;
        patch.rssi_time_list.get(1).timeMillis -= 4000;
        patch.setRssi(-70);
        assertEquals(2, patch.rssi_time_list.size());
        assertEquals(-60, patch.rssi_time_list.get(0).rssi);
        assertEquals(-70, patch.getRssi());
    }

    @Test
    public void ecgDataSetKeepsTheFirst64SamplesAsInts() {
        float[] samples = new float[70];
        for (int i = 0; i < samples.length; i++) samples[i] = i + 0.7f;
        // The 0.7 fractions check truncation toward zero, and the 70 inputs check that only the
        // first 64 are kept.
        ECGDataSet dataSet = new ECGDataSet(samples, 72);
        int[] expected = new int[64];
        for (int i = 0; i < expected.length; i++) expected[i] = i;
        assertArrayEquals(expected, dataSet.mEcgArray);
        assertEquals(72, dataSet.mHrVal);
    }
}
