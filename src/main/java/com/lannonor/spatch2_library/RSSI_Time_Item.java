/*
 * Pairs one RSSI reading with the wall-clock time, in milliseconds, when it was taken.
 */
package com.lannonor.spatch2_library;

public class RSSI_Time_Item {
    public long timeMillis;
    public int rssi;
    public RSSI_Time_Item(long timeMillis, int rssi){
        this.timeMillis = timeMillis;
        this.rssi = rssi;
    }
}
