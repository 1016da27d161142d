package com.lannonor.spatch2_library;

public class ECGDataSet {
    public int[] mEcgArray;
    public long mTimeMillis;
    public int mHrVal;

    /**
     * Keeps the first 64 ecg samples together with the heart rate
     * @param ECGdata
     */
    public ECGDataSet(float[] ECGdata, int hrVal){
        mTimeMillis = System.currentTimeMillis();
        mEcgArray = new int[64];
        // Copies input samples 0 to 63, since the start index works out to 0, truncating each
        // float to int. The input must hold at least 64 samples.
        for(int i=(mEcgArray.length-64);i<mEcgArray.length;i++) { mEcgArray[i-(mEcgArray.length-64)] = (int)ECGdata[i]; }
        mHrVal = hrVal;
    }
}
