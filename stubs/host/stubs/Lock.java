// Stand-in for a lock's BLE side, driven through Robolectric's Bluetooth shadows: it advertises, takes GATT connections and answers access, identity and configuration writes.
package stubs;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import fi.oblenex.service.OblenexService;

import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothGatt;
import org.robolectric.shadows.ShadowBluetoothLeScanner;

/**
 * A lock in range: once started it advertises every second with its MAC address and manufacturer
 * data 0x0836 (a reservation status block, type 72), and answers over GATT. Access data equal to
 * the data it accepts is answered 01 (granted), other data 00 01 (denied). A configuration step is
 * taken (01) when its value equals the one the lock expects for that mode, else refused (00).
 */
public class Lock {

    private final String macAddress;
    private final byte[] acceptedAccessData;
    private final Map<Integer, byte[]> expectedConfiguration = new HashMap<>();
    private final Handler handler = new Handler(Looper.getMainLooper());
    private byte[] identity = new byte[0];
    private boolean advertising = false;

    public Lock(String macAddress, String acceptedAccessDataBase64) {
        this.macAddress = macAddress;
        this.acceptedAccessData = Base64.getDecoder().decode(acceptedAccessDataBase64);
    }

    /**
     * The blocks it answers the identity request with: 01 serial number, 02 firmware info, 03 build
     * hash, 04 protocol version.
     */
    public Lock setIdentity(byte[] serialNumber, String firmwareInfo, String buildHash, String protocolVersion) {
        identity = concat(block(1, serialNumber), block(2, firmwareInfo.getBytes()), block(3, buildHash.getBytes()),
                block(4, protocolVersion.getBytes()));
        return this;
    }

    public Lock expectConfiguration(int mode, String valueBase64) {
        expectedConfiguration.put(mode, Base64.getDecoder().decode(valueBase64));
        return this;
    }

    public void start() {
        shadowOf(device()).setGattConnectionInterceptor(this::accept);
        advertising = true;
        handler.post(advertise);
    }

    /**
     * Out of range: no more advertisements, and connections are not taken.
     */
    public void stop() {
        advertising = false;
        handler.removeCallbacks(advertise);
        shadowOf(device()).setGattConnectionInterceptor(gatt -> { });
    }

    private BluetoothDevice device() {
        return BluetoothAdapter.getDefaultAdapter().getRemoteDevice(macAddress);
    }

    private final Runnable advertise = new Runnable() {
        @Override
        public void run() {
            BluetoothLeScanner scanner = BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner();
            byte[] record = concat(new byte[]{2, 0x01, 0x06}, new byte[]{6, (byte) 0xFF, 0x36, 0x08, 72, 1, 1});
            ScanResult result = new ScanResult(device(), ScanRecord.parseFromBytes(record), -60, SystemClock.elapsedRealtimeNanos());
            // Each callback registered with the shadow scanner gets this result, whatever filters
            // it was started with, and always with RSSI -60 and the same record. On Android, a
            // scan started with filters is passed only results that match them.
            for (ScanCallback callback : ((ShadowBluetoothLeScanner) Shadow.extract(scanner)).getScanCallbacks()) {
                callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
            }
            if (advertising) {
                handler.postDelayed(this, 1000);
            }
        }
    };

    private void accept(BluetoothGatt gatt) {
        ShadowBluetoothGatt shadowGatt = Shadow.extract(gatt);
        BluetoothGattService service = new BluetoothGattService(OblenexService.SERVICE_UUID, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        for (UUID uuid : new UUID[]{OblenexService.ACCESS_CHARACTERISTIC_UUID, OblenexService.IDENTITY_CHARACTERISTIC_UUID,
                OblenexService.CONFIGURATION_CHARACTERISTIC_UUID}) {
            BluetoothGattCharacteristic characteristic = new BluetoothGattCharacteristic(uuid,
                    BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_NOTIFY,
                    BluetoothGattCharacteristic.PERMISSION_WRITE);
            service.addCharacteristic(characteristic);
            shadowGatt.allowCharacteristicNotification(characteristic);
        }
        shadowGatt.addDiscoverableService(service);
        final BluetoothGattCallback app = shadowGatt.getGattCallback();
        shadowGatt.setGattCallback(new BluetoothGattCallback() {
            @Override
            public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
                app.onConnectionStateChange(gatt, status, newState);
            }

            @Override
            public void onServicesDiscovered(BluetoothGatt gatt, int status) {
                app.onServicesDiscovered(gatt, status);
            }

            @Override
            public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
                app.onCharacteristicWrite(gatt, characteristic, status);
                characteristic.setValue(answer(characteristic.getUuid(), characteristic.getValue()));
                app.onCharacteristicChanged(gatt, characteristic);
            }
        });
        shadowGatt.notifyConnection(macAddress);
    }

    private byte[] answer(UUID uuid, byte[] value) {
        if (uuid.equals(OblenexService.ACCESS_CHARACTERISTIC_UUID)) {
            return Arrays.equals(value, acceptedAccessData) ? new byte[]{1} : new byte[]{0, 1};
        }
        if (uuid.equals(OblenexService.IDENTITY_CHARACTERISTIC_UUID)) {
            return identity;
        }
        byte[] configuration = Arrays.copyOfRange(value, 1, value.length);
        return Arrays.equals(expectedConfiguration.get((int) value[0]), configuration) ? new byte[]{1} : new byte[]{0};
    }

    private static ShadowBluetoothDevice shadowOf(BluetoothDevice device) {
        return Shadow.extract(device);
    }

    private static byte[] block(int type, byte[] value) {
        return concat(new byte[]{(byte) type, (byte) value.length}, value);
    }

    private static byte[] concat(byte[]... parts) {
        int length = 0;
        for (byte[] part : parts) {
            length += part.length;
        }
        byte[] result = new byte[length];
        int offset = 0;
        for (byte[] part : parts) {
            System.arraycopy(part, 0, result, offset, part.length);
            offset += part.length;
        }
        return result;
    }
}
