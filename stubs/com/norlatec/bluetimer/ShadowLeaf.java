package com.norlatec.bluetimer;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowBluetoothGatt;

import java.util.UUID;

/**
 * STAND-IN for the leaf, the Bluetooth LE device that the app talks to; not the device itself.
 * A Robolectric shadow of BluetoothGatt, named in robolectric.properties, so it is in force for
 * every run. The leaf's memory is 20 five-byte trigger slots, a power byte and the last clock
 * written: reads answer from it, writes are stored into it, and a test or a run may set and read
 * it before and after the app talks to the leaf.
 */
@Implements(BluetoothGatt.class)
public class ShadowLeaf extends ShadowBluetoothGatt {
    public static final byte[][] slots = new byte[20][];
    public static byte power;
    public static byte[] clock;
    /** The slot that the next trigger read answers. */
    private static int nextSlot;

    @RealObject
    private BluetoothGatt gatt;

    static {
        reset();
    }

    /** Blanks the leaf: slot i holds {i, 0x80, 0, 0, 0} (disabled, power 0), power 0, no clock. */
    public static void reset() {
        for (int i = 0; i < slots.length; i++) {
            slots[i] = new byte[] {(byte) i, (byte) 0x80, 0, 0, 0};
        }
        power = 0;
        clock = null;
        nextSlot = 0;
    }

    /** connectGatt hands the callback here: the leaf offers its service and comes up afterwards. */
    @Override
    public void setGattCallback(BluetoothGattCallback callback) {
        super.setGattCallback(callback);
        BluetoothGattService service = new BluetoothGattService(BluetoothLeService.SERVICE_UUID,
                BluetoothGattService.SERVICE_TYPE_PRIMARY);
        for (UUID uuid : new UUID[] {BluetoothLeService.TRIGGER_UUID, BluetoothLeService.CLOCK_UUID,
                BluetoothLeService.POWER_UUID}) {
            service.addCharacteristic(new BluetoothGattCharacteristic(uuid,
                    BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_WRITE,
                    BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE));
        }
        addDiscoverableService(service);
        connect();
    }

    /** The connection is reported after the call returns, as a device does. */
    @Implementation
    @Override
    protected boolean connect() {
        if (getGattCallback() == null) return false;
        new Handler(Looper.getMainLooper()).post(() -> notifyConnection(gatt.getDevice().getAddress()));
        return true;
    }

    @Implementation
    @Override
    protected boolean readCharacteristic(BluetoothGattCharacteristic characteristic) {
        UUID uuid = characteristic.getUuid();
        if (BluetoothLeService.POWER_UUID.equals(uuid)) {
            characteristic.setValue(new byte[] {power});
        } else if (BluetoothLeService.TRIGGER_UUID.equals(uuid)) {
            characteristic.setValue(slots[nextSlot].clone());
            nextSlot = (nextSlot + 1) % slots.length;
        }
        return super.readCharacteristic(characteristic);
    }

    @Implementation
    @Override
    protected boolean writeCharacteristic(BluetoothGattCharacteristic characteristic) {
        UUID uuid = characteristic.getUuid();
        byte[] value = characteristic.getValue();
        if (BluetoothLeService.TRIGGER_UUID.equals(uuid)) {
            slots[value[0]] = value.clone();
        } else if (BluetoothLeService.POWER_UUID.equals(uuid)) {
            power = value[0];
        } else if (BluetoothLeService.CLOCK_UUID.equals(uuid)) {
            clock = value.clone();
        }
        return super.writeCharacteristic(characteristic);
    }
}
