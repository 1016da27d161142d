package com.lannonor.spatch2_library;

import java.util.ArrayList;

public class SPATCH2 {
    private String name;
    private String macAddress;



    /**
     * Class Constructor
     * @param name
     * @param macAddress
     */
    public SPATCH2(String name, String macAddress) {
        this.name = name;
        this.macAddress = macAddress;
        rssi_time_list = new ArrayList<RSSI_Time_Item>();
    }

    /**
     * get sensor device name
     * @return
     */
    public String getName() {return name;}

    /**
     * get sensor mac address
     * @return
     */
    public String getMacAddress() {return macAddress;}

    /**
     * get sensor rssi value
     * @return
     */
    public int getRssi(){ return rssi_time_list.get(rssi_time_list.size()-1).rssi; }

    /**
     * set sensor rssi value
     * @param rssi
     */
    protected void setRssi(int rssi){
        /** update rssi list */
        long now = System.currentTimeMillis();
        // Items are only ever appended with the current time, so the list stays in time order.
        // Dropping from the front removes every reading older than 5000 ms.
        if(rssi_time_list.size()>0){
            while (true){
                if(rssi_time_list.size()>0 && now-rssi_time_list.get(0).timeMillis>SCANPERIOD_Millis) {rssi_time_list.remove(0); continue;}
                break;
            }
        }
        rssi_time_list.add(new RSSI_Time_Item(now, rssi));
    }


    /// SPATCH2 rssi time list
    public ArrayList<RSSI_Time_Item> rssi_time_list;
    // SPATCH2 RSSI CALCULATION PERIOD (millisecond)
    private static double SCANPERIOD_Millis = 5000;

    /**
     * Counts scan callbacks since this device was last seen. It is reset to 0 on each new
     * sighting.
     */
    protected int scanCount = 0;


    /** override equals */
    @Override
    public boolean equals(Object obj) {
        if (obj instanceof SPATCH2) {
            // Identity is the MAC address alone, so contains() on the ranging list matches a
            // device seen again whatever its name or RSSI.
            if (this.macAddress.equals(((SPATCH2) obj).macAddress)) return true;
            else return false;
        } else {
            return false;
        }
    }
}
