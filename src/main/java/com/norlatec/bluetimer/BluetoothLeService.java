/*
 * Keeps one GATT connection to the leaf at a time and reports what happens on it as broadcasts. A
 * client binds, gets the instance through LocalBinder, then calls initialize before connect,
 * because connect returns false while the adapter is null. After a connect, the callback
 * broadcasts the connection, starts service discovery and broadcasts its success. Read results
 * come back through onCharacteristicRead as ACTION_DATA_AVAILABLE. getGattService,
 * readCharacteristic and writeCharacteristic use bluetoothGatt directly, so they need a connect
 * that returned true.
 */
package com.norlatec.bluetimer;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.util.Log;

import java.util.UUID;

/**
 * Holds the GATT connection to the leaf for MainActivity. Connection changes, discovered services
 * and read values are reported as broadcasts, which MainActivity's gattReceiver handles.
 */
public class BluetoothLeService extends Service {
    private final static String TAG = BluetoothLeService.class.getSimpleName();

    /**
     * Parsed once when the class loads. A malformed BleUuids string makes UUID.fromString throw,
     * and the class then fails to initialise.
     */
    public final static UUID SERVICE_UUID = UUID.fromString(BleUuids.serviceUuid);
    public final static UUID TRIGGER_UUID = UUID.fromString(BleUuids.triggerUuid);
    public final static UUID CLOCK_UUID = UUID.fromString(BleUuids.clockUuid);
    public final static UUID POWER_UUID = UUID.fromString(BleUuids.powerUuid);

    private BluetoothAdapter bluetoothAdapter;
    private BluetoothGatt bluetoothGatt;
    /**
     * Remembers the last address passed to connect, so a repeat call for that address reuses the
     * gatt instead of opening another.
     */
    private String deviceAddress;

    /**
     * Hands out the service object itself, so the client calls it directly in the same process.
     */
    public class LocalBinder extends Binder {
        BluetoothLeService getService() {
            return BluetoothLeService.this;
        }
    }

    private final IBinder binder = new LocalBinder();

    /*
     * The connection may be reported before connectGatt returns, so it keeps the gatt it is handed.
     */
    private final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            bluetoothGatt = gatt;
            // status is not checked, so only newState decides which broadcast is sent. Connecting
            // and disconnecting states send none. Discovery runs asynchronously and finishes in
            // onServicesDiscovered.
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                sendBroadcast(new Intent("com.norlatec.bluetimer.ACTION_GATT_CONNECTED"));
                gatt.discoverServices();
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                sendBroadcast(new Intent("com.norlatec.bluetimer.ACTION_GATT_DISCONNECTED"));
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            // On failure nothing is broadcast, so listeners never hear that services are ready.
            if (status == BluetoothGatt.GATT_SUCCESS) {
                sendBroadcast(new Intent("com.norlatec.bluetimer.ACTION_GATT_SERVICES_DISCOVERED"));
            } else {
                Log.w(TAG, "onServicesDiscovered received: " + status);
            }
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            // Failed reads are dropped silently.
            if (status != BluetoothGatt.GATT_SUCCESS) return;
            Intent intent = new Intent("com.norlatec.bluetimer.ACTION_DATA_AVAILABLE");
            // Power is read as the first byte, unsigned (0xFF gives 255, not -1), and tagged as
            // data type 1.
            if (POWER_UUID.equals(characteristic.getUuid())) {
                intent.putExtra("com.norlatec.bluetimer.EXTRA_DATA_TYPE", 1);
                intent.putExtra("com.norlatec.bluetimer.EXTRA_DATA",
                        characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 0));
            } else if (TRIGGER_UUID.equals(characteristic.getUuid())) {
                intent.putExtra("com.norlatec.bluetimer.EXTRA_DATA_TYPE", 3);
                intent.putExtra("com.norlatec.bluetimer.EXTRA_DATA", characteristic.getValue());
            } else {
                // Clock reads, and any other UUID, produce no broadcast.
                return;
            }
            sendBroadcast(intent);
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    /**
     * Takes the adapter from the BluetoothManager. False when the device has none.
     */
    public boolean initialize() {
        BluetoothManager manager = (BluetoothManager) getSystemService(BLUETOOTH_SERVICE);
        // When the system service is missing, the adapter stays as it was and the result reflects
        // that.
        if (manager != null) bluetoothAdapter = manager.getAdapter();
        return bluetoothAdapter != null;
    }

    /**
     * Connects to the leaf at the address, or asks the open connection to that leaf to connect
     * again. The result arrives as ACTION_GATT_CONNECTED.
     */
    public boolean connect(String address) {
        if (bluetoothAdapter == null || address == null) return false;
        // Same address with a gatt still held: ask it to reconnect; the outcome arrives later
        // through the callback.
        if (address.equals(deviceAddress) && bluetoothGatt != null) {
            return bluetoothGatt.connect();
        }
        deviceAddress = address;
        // autoConnect false makes a direct connection attempt; a null gatt means the attempt could
        // not start.
        bluetoothGatt = bluetoothAdapter.getRemoteDevice(address).connectGatt(this, false, gattCallback);
        return bluetoothGatt != null;
    }

    /**
     * Returns null when the service is not among those discovered so far.
     */
    public BluetoothGattService getGattService(UUID uuid) {
        return bluetoothGatt.getService(uuid);
    }

    /**
     * Asynchronous: the value arrives later in onCharacteristicRead.
     */
    public void readCharacteristic(BluetoothGattCharacteristic characteristic) {
        bluetoothGatt.readCharacteristic(characteristic);
    }

    /**
     * No write callback is overridden, so a write produces no broadcast.
     */
    public void writeCharacteristic(BluetoothGattCharacteristic characteristic) {
        bluetoothGatt.writeCharacteristic(characteristic);
    }
}
