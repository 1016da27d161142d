/*
 * Robolectric tests that drive SPATCH2_Manager end to end. setUp builds an Activity with BLE
 * available and registers listeners that record every callback as a string in events. Each test
 * feeds fake advertisements to the scan callback, or fake notifications to the GATT callback, and
 * then compares events. Work the manager posts to the main looper runs only when idle is called,
 * so tests call it after each step that posts work.
 */
package com.lannonor.spatch2_library;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Looper;

import com.lannonor.bp2_packet_structure.Packet_v0;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

/**
 * The test is the app (an Activity and its listeners) and plays the patch through Robolectric's
 * Bluetooth shadows.
 */
@RunWith(RobolectricTestRunner.class)
public class SPATCH2_ManagerTest {
    private static final String MAC = "00:11:22:33:44:55";

    private Activity activity;
    private BluetoothAdapter adapter;
    private SPATCH2_Manager manager;
    private final List<String> events = new ArrayList<String>();
    /**
     * This is what onSPATCH2Detected returns. Tests set it to true to consume a detection, after
     * which no discovered or immediate event follows.
     */
    private boolean consumeDetected;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The shadow package manager reports BLE support only once this feature is set, and
        // hasBluetooth follows it.
        shadowOf(activity.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        adapter = ((BluetoothManager) activity.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        // The adapter is enabled here, yet isBluetoothEnabledFollowsTheAdapter shows the manager
        // reports false until hasBluetooth has run.
        shadowOf(adapter).setEnabled(true);
        manager = new SPATCH2_Manager(activity);
        manager.setRangingListener(new SPATCH2_Manager.RangingListener() {
            public void onSPATCH2Discovered() { events.add("discovered"); }
            public void onSPATCH2Lost() { events.add("lost"); }
            public void onSPATCH2Immediate(String macAddress) { events.add("immediate " + macAddress); }
            public boolean onSPATCH2Detected(BluetoothDevice device, byte[] scanRecord, SPATCH2_Utils.Proximity proximity) {
                events.add("detected " + proximity);
                return consumeDetected;
            }
        });
        manager.setMonitorListener(new SPATCH2_Manager.MonitorListener() {
            public void receivedECGData(Packet_v0 packet) { events.add("ecg " + packet.data + " " + packet.rawData); }
            public void receivedSKTData(Packet_v0 packet) { events.add("skt " + packet.data); }
        });
    }

    /**
     * Runs the main-looper tasks that are due now, including broadcast delivery.
     */
    private static void idle() { shadowOf(Looper.getMainLooper()).idle(); }

    private BluetoothAdapter.LeScanCallback startRanging() {
        assertTrue(manager.hasBluetooth());
        assertTrue(manager.isBluetoothEnabled());
        manager.startRanging();
        idle();
        // Returns the scan callback the manager registered on the shadow adapter.
        return shadowOf(adapter).getSingleLeScanCallback();
    }

    private BluetoothDevice advertise(BluetoothAdapter.LeScanCallback callback, String mac, String name, int rssi) {
        BluetoothDevice device = adapter.getRemoteDevice(mac);
        shadowOf(device).setName(name);
        // A zeroed 62-byte scan record is sent, so only the device name and RSSI vary between
        // calls.
        callback.onLeScan(device, rssi, new byte[62]);
        return device;
    }

    @Test
    public void hasBluetoothTellsLeSupport() {
        assertTrue(manager.hasBluetooth());
        shadowOf(activity.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, false);
        assertFalse(manager.hasBluetooth());
    }

    @Test
    public void isBluetoothEnabledFollowsTheAdapter() {
        // Before hasBluetooth runs, the manager reports disabled even with the adapter on.
        assertFalse(manager.isBluetoothEnabled());
        manager.hasBluetooth();
        assertTrue(manager.isBluetoothEnabled());
        shadowOf(adapter).setEnabled(false);
        assertFalse(manager.isBluetoothEnabled());
    }

    @Test
    public void rangingRatesAndReportsPatchesUntilStopped() {
        BluetoothAdapter.LeScanCallback callback = startRanging();
        assertNotNull(callback);
        // -60 rates IMMEDIATE and yields an immediate event with the MAC; -80 rates NEAR and
        // yields discovered instead.
        advertise(callback, MAC, "S-PATCH2", -60);
        advertise(callback, "00:11:22:33:44:66", "S-PATCH2", -80);
        consumeDetected = true;
        // With consumeDetected true, only the detected event is recorded for this third patch.
        advertise(callback, "00:11:22:33:44:77", "S-PATCH2", -60);
        assertEquals(Arrays.asList("detected IMMEDIATE", "immediate " + MAC, "detected NEAR", "discovered", "detected IMMEDIATE"), events);

        manager.stopRanging();
        // stopRanging unregisters the scan callback.
        assertTrue(shadowOf(adapter).getLeScanCallbacks().isEmpty());
    }

    @Test
    public void patchUnseenForMoreThan15CallbacksIsLost() {
        BluetoothAdapter.LeScanCallback callback = startRanging();
        advertise(callback, MAC, "S-PATCH2", -80);
        // Fourteen advertisements from another device still leave the patch counted as present;
        // the fifteenth ends it with lost.
        for (int i = 0; i < 14; i++) advertise(callback, "00:11:22:33:44:99", "Other", -50);
        assertEquals(Arrays.asList("detected NEAR", "discovered"), events);
        advertise(callback, "00:11:22:33:44:99", "Other", -50);
        assertEquals(Arrays.asList("detected NEAR", "discovered", "lost"), events);
    }

    /** Ranges to the patch, stops ranging, binds the service and brings the GATT link up. */
    private BluetoothGatt monitorPatch() throws Exception {
        BluetoothDevice device = advertise(startRanging(), MAC, "S-PATCH2", -60);
        manager.stopRanging();
        // The service is created directly and handed to bindService through the shadow
        // application, so startMonitor binds to this instance.
        BluetoothLeService service = Robolectric.setupService(BluetoothLeService.class);
        shadowOf(activity.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(activity, BluetoothLeService.class), service.onBind(null));
        // Unbinding then does not call onServiceDisconnected on the manager's connection.
        shadowOf(activity.getApplication()).setUnbindServiceCallsOnServiceDisconnected(false);
        manager.startMonitor();
        idle();

        // This is the GATT that the manager's connect opened for the ranged patch's device.
        BluetoothGatt gatt = shadowOf(device).getBluetoothGatts().get(0);
        BluetoothGattService patchService = new BluetoothGattService(UUID.fromString(BleUuid.SERVICE_SPATCH2), BluetoothGattService.SERVICE_TYPE_PRIMARY);
        for (String uuid : new String[] {BleUuid.CHAR_SPATCH2_READ, BleUuid.CHAR_SPATCH2_WRITE, BleUuid.CHAR_SPATCH2_FLOW_CTRL}) {
            BluetoothGattCharacteristic characteristic = new BluetoothGattCharacteristic(UUID.fromString(uuid), BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
            // Each characteristic carries a CCC descriptor, so setCharacteristicNotification has
            // something to write.
            characteristic.addDescriptor(new BluetoothGattDescriptor(UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"), BluetoothGattDescriptor.PERMISSION_WRITE));
            patchService.addCharacteristic(characteristic);
        }
        shadowOf(gatt).addDiscoverableService(patchService);
        // Connecting fires onConnectionStateChange, which starts discovery of the added service;
        // idle then runs the manager's reaction to the broadcasts.
        gatt.connect();
        idle();
        // Setup events are cleared so that tests see only what follows.
        events.clear();
        return gatt;
    }

    /** The patch sends these bytes as one notification on the read characteristic. */
    private static void patchSends(BluetoothGatt gatt, int... bytes) {
        byte[] value = new byte[bytes.length];
        for (int i = 0; i < bytes.length; i++) value[i] = (byte) bytes[i];
        BluetoothGattCharacteristic read = gatt.getService(UUID.fromString(BleUuid.SERVICE_SPATCH2)).getCharacteristic(UUID.fromString(BleUuid.CHAR_SPATCH2_READ));
        // setValue must come first because the service's handler reads the value from the
        // characteristic, not from the argument.
        read.setValue(value);
        shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, read, value);
        idle();
    }

    @Test
    public void monitoringHandsEcgAndSktPacketsToTheApp() throws Exception {
        BluetoothGatt gatt = monitorPatch();
        assertEquals(MAC, gatt.getDevice().getAddress());
        // The last descriptor write must be the enable value, which shows notifications were
        // turned on during setup.
        assertArrayEquals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE, shadowOf(gatt).getLatestWrittenBytes());

        // The ECG frame arrives in three notifications, and no event appears until the last piece
        // completes it.
        patchSends(gatt, 0xA5, 0x03, 0x08, 0x00);
        patchSends(gatt, 0x48, 0x00, 0x01, 0xFF);
        assertTrue(events.isEmpty());
        patchSends(gatt, 0xFE, 0x01, 0x2C);
        patchSends(gatt, 0xA5, 0x04, 0x02, 0x0E, 0x42);
        // A device-ID frame reaches no listener, so only the ECG and SKT events appear.
        patchSends(gatt, 0xA5, 0x01, 0x02, 0x12, 0x34);
        assertEquals(Arrays.asList("ecg 72 [1, -2, 300]", "skt 3650"), events);
    }

    @Test
    public void linkLossRestartsRanging() throws Exception {
        BluetoothGatt gatt = monitorPatch();
        assertTrue(shadowOf(adapter).getLeScanCallbacks().isEmpty());
        shadowOf(gatt).getGattCallback().onConnectionStateChange(gatt, BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_DISCONNECTED);
        idle();
        // Link loss reports lost and registers a fresh scan callback.
        assertEquals(Arrays.asList("lost"), events);
        assertNotNull(shadowOf(adapter).getSingleLeScanCallback());
    }

    @Test
    public void linkLossWithoutRangingListenerStillEndsTheMonitorLoop() throws Exception {
        BluetoothGatt gatt = monitorPatch();
        manager.setRangingListener(null);
        shadowOf(gatt).getGattCallback().onConnectionStateChange(gatt, BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_DISCONNECTED);
        idle();
        assertNotNull(shadowOf(adapter).getSingleLeScanCallback());
        // No task remains scheduled on the main looper, so nothing keeps repeating after the link
        // is gone.
        assertEquals(Duration.ZERO, shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime());
    }

    @Test
    public void stopMonitorAndDisconnectEndTheLink() throws Exception {
        BluetoothGatt gatt = monitorPatch();
        assertTrue(shadowOf(gatt).isConnected());
        manager.stopMonitor();
        manager.disconnect();
        idle();
        assertFalse(shadowOf(gatt).isConnected());
        patchSends(gatt, 0xA5, 0x04, 0x02, 0x0E, 0x42);
        // After stopMonitor and disconnect, a notification from the patch produces no event.
        assertTrue(events.isEmpty());
    }
}
