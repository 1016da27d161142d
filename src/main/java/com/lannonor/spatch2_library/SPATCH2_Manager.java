/*
 * Finds nearby SPATCH2 devices by BLE scanning, then takes data from one over GATT. Scan results
 * are moved to the UI thread, where runRanging keeps mSPATCH2_List keyed by MAC address,
 * checkUpSPATCH2 drops entries that stop appearing, and the RangingListener hears the proximity.
 * The last detected device is kept in mSPATCH2; startMonitor binds BluetoothLeService, connects to
 * that address and listens for its broadcasts. After service discovery, read notifications feed
 * PacketParser, and ECG or SKT packets reach the MonitorListener. hasBluetooth, then
 * isBluetoothEnabled, must run before scanning, because only they assign mBluetoothAdapter.
 */
package com.lannonor.spatch2_library;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.IBinder;
import android.os.SystemClock;
import android.util.Log;

import com.lannonor.bp2_packet_structure.PacketParser;
import com.lannonor.bp2_packet_structure.Packet_v0;

import java.util.ArrayList;
import java.util.List;

public class SPATCH2_Manager {
    private static final String TAG = SPATCH2_Manager.class.getSimpleName();
    /**
     * Set to SCAN_DEVICE once services are discovered and to STOP on disconnect.
     */
    private STATUS mSTATUS = STATUS.STOP;
    private enum STATUS {
        STOP, SCAN_DEVICE, RUN
    }

    /** SPATCH2 Device Info*/
    private ArrayList<SPATCH2> mSPATCH2_List;
    /**
     * A fresh object for the most recent matching scan result, holding only that reading;
     * onServiceConnected connects to its address and packets are tagged with its name and address,
     * so at least one detection must come before startMonitor.
     */
    private SPATCH2 mSPATCH2;
    private RangingListener mRangingListener;
    private MonitorListener mMonitorListener;

    /** Bluetooth LE */
    private Context mContext;
    /**
     * mHandlerScan delays the scan start; mHandlerMonitor drives the monitorMethod loop.
     */
    private Handler mHandlerScan;
    private Handler mHandlerMonitor;
    private BluetoothLeService mBluetoothLeService;
    /**
     * Null until isBluetoothEnabled runs with hasBluetooth true; scanDevice uses it without a
     * check.
     */
    private BluetoothAdapter mBluetoothAdapter;
    private BluetoothManager mBluetoothManager;
    private BluetoothGattCharacteristic mGattCharSPATCH2Read;
    private BluetoothGattCharacteristic mGattCharSPATCH2Write;
    private BluetoothGattCharacteristic mGattCharSPATCH2FlowCtrl;

    private ArrayList<ArrayList<BluetoothGattCharacteristic>> mGattCharacteristics;

    /**
     * Keeps bytes between broadcasts: each notification is added, then get() is asked for a
     * packet, which may be null.
     */
    private PacketParser mPacketParser;



    /** Bluetooth LE Search Callback */
    public interface RangingListener{
        void onSPATCH2Discovered();
        void onSPATCH2Lost();
        void onSPATCH2Immediate(String macAddress);
        /**
         * Returning true suppresses the onSPATCH2Immediate or onSPATCH2Discovered call that
         * runRanging would otherwise make for this result.
         */
        boolean onSPATCH2Detected(BluetoothDevice device, byte[] scanRecord, SPATCH2_Utils.Proximity proximity);
    }
    public void setRangingListener(RangingListener rangingListener){ mRangingListener = rangingListener; }

    /** Bluetooth LE GATT Callback */
    public interface MonitorListener{
        void receivedECGData(Packet_v0 packet_v0);
        void receivedSKTData(Packet_v0 packet_v0);
    }
    public void setMonitorListener(MonitorListener monitorListener){ mMonitorListener = monitorListener; }


    /**
     * Constructor
     * @param context
     */
    public SPATCH2_Manager(Context context) {
        mContext = context;
        // The no-argument Handler binds to the constructing thread's Looper, so the manager must
        // be built on a thread that has one, such as the main thread.
        mHandlerScan = new Handler();
        mHandlerMonitor = new Handler();
        mSPATCH2_List = new ArrayList<SPATCH2>();
        mPacketParser = new PacketParser();

    }


    /*******************************************************************************/
    /*                     S-PATCH2 Ranging                                        */
    /*******************************************************************************/
    private boolean isBluetoothEnabled;

    /**
     * SPATCH2 Find Method
     */
    public void scanDevice(final boolean enable) {
        // Enabling clears the list, schedules startLeScan SCAN_PERIOD (100 ms) later on
        // mHandlerScan, then blocks the calling thread for WAIT_PERIOD (100 ms); the scan has no
        // timeout and runs until scanDevice(false).
        if (enable) {
            // Starts scanning after a short delay.
            mSPATCH2_List.clear();
            mHandlerScan.postDelayed(new Runnable() {
                @Override
                public void run() {
                    mBluetoothAdapter.startLeScan(mLeScanCallback);
                }
            }, SCAN_PERIOD);
            SystemClock.sleep(WAIT_PERIOD);

        } else {
            // The same callback instance given to startLeScan must be passed here for the adapter
            // to find the scan.
            mBluetoothAdapter.stopLeScan(mLeScanCallback);
        }
    }

    /**
     * Bluetooth LE 기기 검색 Callback
     */
    private BluetoothAdapter.LeScanCallback mLeScanCallback = new BluetoothAdapter.LeScanCallback(){
        // Results are re-posted to the UI thread through an Activity cast, so the Context given to
        // the constructor must be an Activity; list access then stays on that one thread.
        @Override
        public void onLeScan(final BluetoothDevice device, final int rssi, final byte[] scanRecord) {
            ((Activity)mContext).runOnUiThread(new Runnable () {
                public void run() {
                    try {
                        // checkUpSPATCH2 runs on every loop pass, matched or not, so with one name
                        // every named result ages the list once. If getName() returns null, equals
                        // throws and the empty catch drops the whole result, skipping the ageing
                        // as well.
                        for(int i=0; i<BLE_DEVICE_NAME_LIST.length;i++) {
                            if(device.getName().equals(BLE_DEVICE_NAME_LIST[i])){ runRanging(device, rssi, scanRecord);}
                            checkUpSPATCH2();
                        }
                    } catch (Exception e) {}
                }
            });

        }
    };

    /**
     * Check Up S-PATCH2 List
     */
    private void checkUpSPATCH2(){
        // Counts scan results since each listed device was last seen; runRanging has just reset
        // the seen device to 0, so it ends this pass at 1.
        SPATCH2 tSPATCH2;
        for(int i=0;i<mSPATCH2_List.size();i++){
            tSPATCH2 = mSPATCH2_List.get(i);
            tSPATCH2.scanCount++;
            // With SCAN_CNT 15, the count passes 15 on the 15th later result in which the device
            // is not seen, and the entry is dropped.
            if(tSPATCH2.scanCount>SCAN_CNT) {
                // i-- keeps the index on the element that shifted into the removed slot, so that
                // element is not skipped.
                mSPATCH2_List.remove(i--);
                // onSPATCH2Lost fires only when this removal empties the list, not once per lost
                // device.
                if(mRangingListener!=null) if(mSPATCH2_List.size() == 0) mRangingListener.onSPATCH2Lost();
            }
        }
    }

    /**
     * Start Ranging
     */
    public void startRanging(){
        Log.d(TAG, "startRanging");
        scanDevice(true);
    }

    /**
     * Stop Ranging
     */
    public void stopRanging(){
        Log.d(TAG, "stopRanging");
        scanDevice(false);
    }

    /**
     * Run Ranging
     * @param device
     * @param rssi
     * @param scanRecord
     */
    private void runRanging(BluetoothDevice device, int rssi, byte[] scanRecord){
        /** add S-PATCH2 List */
        SPATCH2 tSPATCH2 = new SPATCH2(device.getName(), device.getAddress());
        // This temporary object carries the new reading; for a device already listed, the reading
        // is appended to the existing entry, whose setRssi also drops readings older than 5000 ms.
        tSPATCH2.setRssi(rssi);
        Log.d(TAG, String.format("Add SPATCH2_List : Address = %s, Name = %s, RSSI = %d", device.getAddress(), device.getName(), rssi));
        // contains and equals compare MAC addresses only, so each device is listed once whatever
        // name it reports.
        if (!mSPATCH2_List.contains(tSPATCH2)) mSPATCH2_List.add(tSPATCH2);
        else{
            for(int i = 0; i < mSPATCH2_List.size(); i++){ if(mSPATCH2_List.get(i).equals(tSPATCH2)) {
                mSPATCH2_List.get(i).setRssi(tSPATCH2.getRssi());
                // Resetting scanCount keeps a device that is still advertising from being aged
                // out.
                mSPATCH2_List.get(i).scanCount = 0;
            } }
        }

        /** callback */
        mSPATCH2 = new SPATCH2(device.getName(), device.getAddress());
        // Proximity comes from this single new reading, not from the listed entry's time list.
        mSPATCH2.setRssi(rssi);

        if(mRangingListener != null){
            // E.g. RSSI -75 is not below -90 but is below -70, giving NEAR and so
            // onSPATCH2Discovered; -65 gives IMMEDIATE and onSPATCH2Immediate with the address.
            SPATCH2_Utils.Proximity proximity = SPATCH2_Utils.computeProximity(mSPATCH2);
            if(!mRangingListener.onSPATCH2Detected(device, scanRecord, proximity)){
                if(proximity == SPATCH2_Utils.Proximity.IMMEDIATE) mRangingListener.onSPATCH2Immediate(mSPATCH2.getMacAddress());
                else mRangingListener.onSPATCH2Discovered();
            }
        }
    }

    private static final String[] BLE_DEVICE_NAME_LIST = {
            "S-PATCH2"
    };

    private static final long SCAN_PERIOD = 100;
    private static final long WAIT_PERIOD = 100;
    private static final long MAX_SCAN_PERIOD = 3000;
    /**
     * Integer division: 3000 / (100 + 100) = 15 results without a sighting before checkUpSPATCH2
     * drops a device.
     */
    private static final long SCAN_CNT = MAX_SCAN_PERIOD / (SCAN_PERIOD + WAIT_PERIOD);


    /*******************************************************************************/
    /*                     S-PATCH2 Monitor                                        */
    /*******************************************************************************/
    /**
     * Start Monitor
     */
    public void startMonitor(){
        Log.d(TAG, "startMonitor");
        Intent gattServiceIntent = new Intent(mContext, BluetoothLeService.class);
        // BIND_AUTO_CREATE creates the service if needed; the connect request itself is made in
        // onServiceConnected, and the receiver registered next gets the service's GATT broadcasts.
        mContext.bindService(gattServiceIntent, mServiceConnection, Context.BIND_AUTO_CREATE);
        mContext.registerReceiver(mGattUpdateReceiver, makeGattUpdateIntentFilter());
    }

    /**
     * Stop Monitor
     */
    public void stopMonitor(){
        Log.d(TAG, "stopMonitor");
        // Must follow a matching startMonitor, as unregisterReceiver throws for a receiver that is
        // not registered; the disconnect branch of mGattUpdateReceiver already calls this.
        mContext.unregisterReceiver(mGattUpdateReceiver);
        mContext.unbindService(mServiceConnection);
        mGattCharacteristics = null;
    }

    /**
     * Make GATT Char Connected Intent Filter
     * @return
     */
    private static IntentFilter makeGattUpdateIntentFilter(){
        final IntentFilter intentFilter = new IntentFilter();
        // These action strings must equal those compared in mGattUpdateReceiver; the WRITE action
        // is accepted but no branch handles it, so it is only logged.
        intentFilter.addAction("com.lannonor.SPATCH2.ACTION_GATT_CONNECTED");
        intentFilter.addAction("com.lannonor.SPATCH2.ACTION_GATT_DISCONNECTED");

        intentFilter.addAction("com.lannonor.SPATCH2.ACTION_GATT_SERVICES_DISCOVERED");

        intentFilter.addAction("com.lannonor.SPATCH2.ACTION_DATA_AVAILABLE_SPATCH2_READ");
        intentFilter.addAction("com.lannonor.SPATCH2.ACTION_DATA_AVAILABLE_SPATCH2_WRITE");
        return intentFilter;
    }

    /**
     * Create Service Connection
     */
    private ServiceConnection mServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            mBluetoothLeService = ((BluetoothLeService.LocalBinder) iBinder).getService();
            // A failed initialize is only logged and connect is still tried; mSPATCH2 must already
            // hold a detected device or getMacAddress throws.
            if (!mBluetoothLeService.initialize()) {
                Log.e(TAG, "Unable to initialize Bluetooth");
            }
            // Connects to the last detected device.
            boolean result = mBluetoothLeService.connect(mSPATCH2.getMacAddress());
            Log.d(TAG, "Connect request result="+result);
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            // Runs when the service goes away unexpectedly, not on unbindService; later users must
            // check for null, as disconnect does.
            mBluetoothLeService = null;
        }
    };
    /**
     * Create GATT Update Receiver
     */
    private BroadcastReceiver mGattUpdateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            Log.d(TAG, String.format("mGattUpdateReceiver = %s", action));

            // Connection alone changes nothing; monitoring starts only once services are
            // discovered.
            if ("com.lannonor.SPATCH2.ACTION_GATT_CONNECTED".equals(action)) {


            } else if ("com.lannonor.SPATCH2.ACTION_GATT_DISCONNECTED".equals(action)) {
                // Unregisters and unbinds, returns to scanning so the device can be found again,
                // tells the listener, and removes the monitorMethod loop before marking STOP.
                stopMonitor();
                startRanging();
                if(mRangingListener!=null) mRangingListener.onSPATCH2Lost();
                mHandlerMonitor.removeCallbacks(monitorMethod);
                mSTATUS = STATUS.STOP;

            } else if ("com.lannonor.SPATCH2.ACTION_GATT_SERVICES_DISCOVERED".equals(action)) {
                // Locates the characteristics and enables read notifications, then starts the
                // monitor loop 200 ms later.
                getGattServices(mBluetoothLeService.getSupportedGattServices());
                // Start Monitor
                mHandlerMonitor.postDelayed(monitorMethod, 200);
                mSTATUS = STATUS.SCAN_DEVICE;


            } else if ("com.lannonor.SPATCH2.ACTION_DATA_AVAILABLE_SPATCH2_READ".equals(action)) {
                // The payload is stored under a key equal to the action name. A null extra throws
                // on length, and the empty catch swallows it, as it does any exception from
                // parsing or the listener.
                byte[] txValue = intent.getByteArrayExtra("com.lannonor.SPATCH2.ACTION_DATA_AVAILABLE_SPATCH2_READ");
                try {
                    Log.d(TAG, String.format("DATA_AVAILABLE = %d", txValue.length));


                    // Hex dump for the log: bytes 0x0A and 0xFF log as "0A FF ".
                    final StringBuilder stringBuilder = new StringBuilder(txValue.length);
                    for(byte byteChar : txValue)
                        stringBuilder.append(String.format("%02X ", byteChar));
                    Log.d(TAG,  "DATA_AVAILABLE = " + stringBuilder.toString());


                    mPacketParser.add(txValue, 0, txValue.length);

                    // When get() returns null an empty Packet_v0 is used instead, so the checks
                    // below run either way.
                    byte[] packet = mPacketParser.get();

                    Packet_v0 packet_v0;
                    if(packet != null){
                        packet_v0 = new Packet_v0(mSPATCH2.getName(), mSPATCH2.getMacAddress(), packet);
                    }else{
                        packet_v0 = new Packet_v0();
                    }

                    // Only the first matching type is handled; empty, device ID and firmware
                    // packets are just logged.
                    if(packet_v0.isEmpty()){
                        Log.d(TAG, "isEmpty");


                    }else if(packet_v0.isDeviceID()) { Log.d(TAG, "isDeviceID");

                    }else if(packet_v0.isFirmwareVersion()){ Log.d(TAG, "isFirmwareVersion");

                    }else if(packet_v0.isECGdata()) { Log.d(TAG, "isECGdata"); Log.d(TAG, String.format("HR = %d", packet_v0.data)); Log.d(TAG, String.format("ECG data length = %d ", packet_v0.rawData.size()));
                        // mMonitorListener has no null check; without a listener the exception is
                        // caught and the packet is dropped.
                        mMonitorListener.receivedECGData(packet_v0);

                    }else if(packet_v0.isSKTdata()) { Log.d(TAG, "isSKTdata"); Log.d(TAG, String.format("SKT = %d", packet_v0.data)); Log.d(TAG, String.format("SKT data length = %d ", packet_v0.rawData.size()));
                        mMonitorListener.receivedSKTData(packet_v0);
                    }



                } catch (Exception e) {}

            }
        }
    };
    /**
     * Re-posts itself every 200 ms on mHandlerMonitor until the disconnect branch removes it;
     * every status takes the default branch.
     */
    private Runnable monitorMethod = new Runnable(){
        @Override
        public void run() {
            switch (mSTATUS){
                default: mHandlerMonitor.postDelayed(monitorMethod, 200); break;
            }
        }
    };

    /**
     * Bluetooth LE GATT Service Discovery
     * @param gattServices
     */
    private void getGattServices(List<BluetoothGattService> gattServices){
        // A null list leaves the characteristic fields as they were.
        if (gattServices == null) return;

        mGattCharacteristics = new ArrayList<ArrayList<BluetoothGattCharacteristic>>();

        /** read write char info. */
        for(BluetoothGattService gattService : gattServices){
            Log.d(TAG, String.format("BluetoothGattService = %s", gattService.getUuid().toString()));
            List<BluetoothGattCharacteristic> gattCharacteristics = gattService.getCharacteristics();

            for(BluetoothGattCharacteristic gattCharacteristic : gattCharacteristics){
                // UUID.toString() is lowercase, as are the BleUuid constants; only the read
                // characteristic gets notifications, and a later match overwrites an earlier one.
                if      (gattCharacteristic.getUuid().toString().equals(BleUuid.CHAR_SPATCH2_READ))    { mGattCharSPATCH2Read = gattCharacteristic; mBluetoothLeService.setCharacteristicNotification(mGattCharSPATCH2Read, true);}
                else if (gattCharacteristic.getUuid().toString().equals(BleUuid.CHAR_SPATCH2_FLOW_CTRL)) mGattCharSPATCH2FlowCtrl = gattCharacteristic;
                else if (gattCharacteristic.getUuid().toString().equals(BleUuid.CHAR_SPATCH2_WRITE))    mGattCharSPATCH2Write = gattCharacteristic;
            }
        }

    }

    public void connect(){
        Log.d(TAG, "connect");
        // Only starts ranging; the GATT link is made by startMonitor to whichever device was last
        // detected.
        startRanging();
    }
    public void disconnect(){
        // Asks the service to drop the GATT link and forgets it; the binding and receiver stay
        // until stopMonitor.
        if(mBluetoothLeService!=null) mBluetoothLeService.disconnect();
        mBluetoothLeService = null;
        Log.d(TAG, "disconnect");
    }


    public boolean hasBluetooth(){
        // The result is cached in hasBluetooth, which isBluetoothEnabled reads, so this must be
        // called first.
        if(!mContext.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE))
            hasBluetooth = false;
        else
            hasBluetooth = true;
        return hasBluetooth;
    }

    private boolean hasBluetooth;
    public boolean isBluetoothEnabled(){
        // While hasBluetooth is false the adapter is not fetched and the cached isBluetoothEnabled
        // value, false at start, is returned.
        if(hasBluetooth){
            mBluetoothManager =
                    (BluetoothManager) mContext.getSystemService(Context.BLUETOOTH_SERVICE);
            mBluetoothAdapter = mBluetoothManager.getAdapter();

            if(mBluetoothAdapter==null){
                isBluetoothEnabled = false;
            }else if (!mBluetoothAdapter.isEnabled()){ isBluetoothEnabled = false; }
            else                                     { isBluetoothEnabled = true; }
        }
        return isBluetoothEnabled;
    }
}
