/*
 * An Android bound service that owns one BluetoothGatt. A client binds, gets the instance through
 * LocalBinder, calls initialize and then connect with a MAC address, and later enables
 * notifications on characteristics taken from getSupportedGattServices. The GATT callback starts
 * service discovery on connection. It turns connection changes, finished discovery and
 * notifications on the read characteristic into broadcast intents. Unbinding closes the GATT, so
 * the link lasts only while a client stays bound.
 */
package com.lannonor.spatch2_library;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.util.Log;

import java.util.List;
import java.util.UUID;

/**
 * Holds the GATT link to one S-PATCH2 and broadcasts its events with the action strings that
 * SPATCH2_Manager's receiver filters on.
 */
public class BluetoothLeService extends Service {
    private static final String TAG = BluetoothLeService.class.getSimpleName();
    /**
     * The standard Client Characteristic Configuration descriptor UUID; writing to it is what
     * makes the peripheral send notifications.
     */
    private static final UUID CLIENT_CHARACTERISTIC_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    private BluetoothAdapter mBluetoothAdapter;
    private BluetoothGatt mBluetoothGatt;

    public class LocalBinder extends Binder {
        /**
         * Hands the bound client the service object itself, which works only for clients in the
         * same process.
         */
        BluetoothLeService getService() { return BluetoothLeService.this; }
    }
    private final IBinder mBinder = new LocalBinder();

    @Override
    public IBinder onBind(Intent intent) { return mBinder; }

    @Override
    public boolean onUnbind(Intent intent) {
        // The link is closed when the manager unbinds.
        if (mBluetoothGatt != null) { mBluetoothGatt.close(); mBluetoothGatt = null; }
        return super.onUnbind(intent);
    }

    /**
     * Gets the Bluetooth manager and adapter
     * @return false when either is missing
     */
    public boolean initialize(){
        BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        if (bluetoothManager == null) return false;
        mBluetoothAdapter = bluetoothManager.getAdapter();
        // initialize must succeed before connect, because connect returns false while the adapter
        // is null.
        return mBluetoothAdapter != null;
    }

    /**
     * Connects GATT to the device with this MAC address
     * @param address
     * @return
     */
    public boolean connect(String address){
        if (mBluetoothAdapter == null || address == null) return false;
        // autoConnect false asks for a direct connection attempt. The result arrives later in
        // mGattCallback, so returning true means only that the attempt started.
        mBluetoothGatt = mBluetoothAdapter.getRemoteDevice(address).connectGatt(this, false, mGattCallback);
        Log.d(TAG, String.format("connectGatt : Address = %s", address));
        return true;
    }

    public void disconnect(){
        // This keeps the GATT object; only onUnbind closes it and clears the field.
        if (mBluetoothGatt != null) mBluetoothGatt.disconnect();
    }

    /**
     * @return the connected GATT's services, null before a connection
     */
    public List<BluetoothGattService> getSupportedGattServices(){
        if (mBluetoothGatt == null) return null;
        return mBluetoothGatt.getServices();
    }

    /**
     * Turns notifications on or off, at the GATT and in the patch's CCC descriptor
     * @param characteristic
     * @param enabled
     */
    public void setCharacteristicNotification(BluetoothGattCharacteristic characteristic, boolean enabled){
        if (mBluetoothGatt == null) return;
        // The local flag routes notifications to the callback, while the descriptor write tells
        // the patch to send them; both steps are needed.
        mBluetoothGatt.setCharacteristicNotification(characteristic, enabled);
        BluetoothGattDescriptor descriptor = characteristic.getDescriptor(CLIENT_CHARACTERISTIC_CONFIG);
        if (descriptor != null) {
            descriptor.setValue(enabled ? BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE : BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
            mBluetoothGatt.writeDescriptor(descriptor);
        }
    }

    private void broadcastUpdate(String action){ sendBroadcast(new Intent(action)); }

    /**
     * Bluetooth LE GATT Callback
     */
    private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            Log.d(TAG, String.format("onConnectionStateChange : status = %d, newState = %d", status, newState));
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                broadcastUpdate("com.lannonor.SPATCH2.ACTION_GATT_CONNECTED");
                // Discovery starts right after connecting, so listeners see the connected
                // broadcast before any services-discovered one.
                gatt.discoverServices();
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                broadcastUpdate("com.lannonor.SPATCH2.ACTION_GATT_DISCONNECTED");
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            if (status == BluetoothGatt.GATT_SUCCESS) broadcastUpdate("com.lannonor.SPATCH2.ACTION_GATT_SERVICES_DISCOVERED");
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            // Only notifications from the read characteristic are forwarded, and its UUID is
            // compared as a string.
            if (characteristic.getUuid().toString().equals(BleUuid.CHAR_SPATCH2_READ)) {
                // The extra key is the same string as the action.
                Intent intent = new Intent("com.lannonor.SPATCH2.ACTION_DATA_AVAILABLE_SPATCH2_READ");
                // The raw value goes out as a byte[] extra with no parsing. Framing is left to the
                // receiver, since one notification can carry part of a frame or several frames.
                intent.putExtra("com.lannonor.SPATCH2.ACTION_DATA_AVAILABLE_SPATCH2_READ", characteristic.getValue());
                sendBroadcast(intent);
            }
        }
    };
}
