/*
 * A bound service that holds one GATT connection. A caller reaches the instance through
 * LocalBinder and calls connect with an address; from then on it hears back only through
 * broadcasts. On a successful connection the callback broadcasts ACTION_BLE_CONNECTED and starts
 * service discovery. Discovery turns on notifications for the data characteristic, and each
 * notification is then rebroadcast as ACTION_BLE_DATA_RECEIVED with its value as a string. Any
 * move to STATE_DISCONNECTED is broadcast as ACTION_BLE_DISCONNECTED, whatever its status.
 */
package velvedor.example.com.esterilizadora;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.util.Log;

import java.util.UUID;

/*
Servicio local que mantiene la conexión GATT con el módulo RN4020 (perfil MLDP) y avisa a
MainActivity con broadcasts de la conexión, la desconexión y cada dato que manda el arduino.
 */
public class MldpBluetoothService extends Service {

    private static final String TAG = MldpBluetoothService.class.getSimpleName();
    /**
     * onServicesDiscovered and onCharacteristicChanged match on these two UUIDs, so a device that
     * exposes other ones never gets notifications enabled.
     */
    private static final UUID UUID_MLDP_SERVICE = UUID.fromString("00035b03-58e6-07dd-021a-08123a000300");
    private static final UUID UUID_MLDP_DATA = UUID.fromString("00035b03-58e6-07dd-021a-08123a000301");
    private static final UUID UUID_CCCD = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    private final IBinder binder = new LocalBinder();
    private BluetoothAdapter bluetoothAdapter;
    /**
     * The current connection. connect closes the previous one before replacing it, and disconnect
     * leaves the field set.
     */
    private BluetoothGatt bluetoothGatt;

    /**
     * A local-only binder: the client casts the IBinder it receives and calls getService to reach
     * this instance directly.
     */
    public class LocalBinder extends Binder {
        MldpBluetoothService getService() {
            return MldpBluetoothService.this;
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    /**
     * Also false when getDefaultAdapter gave null, so connect never dereferences a missing
     * adapter.
     */
    public boolean isBluetoothRadioEnabled() {
        return bluetoothAdapter != null && bluetoothAdapter.isEnabled();
    }

    // Abre la conexión GATT con el dispositivo; false si no se puede iniciar
    public boolean connect(String address) {
        // Rejects a malformed address before getRemoteDevice sees it, because getRemoteDevice
        // throws on one.
        if (!isBluetoothRadioEnabled() || !BluetoothAdapter.checkBluetoothAddress(address)) {
            return false;
        }
        if (bluetoothGatt != null) {
            bluetoothGatt.close();
        }
        // autoConnect false makes a single direct attempt whose outcome arrives later in
        // onConnectionStateChange, so true here only means the attempt was started.
        bluetoothGatt = bluetoothAdapter.getRemoteDevice(address).connectGatt(this, false, gattCallback);
        return bluetoothGatt != null;
    }

    public void disconnect() {
        if (bluetoothGatt != null) {
            bluetoothGatt.disconnect();
        }
    }

    private void broadcast(String action) {
        // Every action is the same fixed prefix plus the given name; receivers must register
        // exactly these strings.
        sendBroadcast(new Intent("com.microchip.mldpterminal3." + action));
    }

    private final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {

        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            Log.d(TAG, "Estado de la conexión: " + status + " " + newState);
            // A failed attempt also ends here in the else branch, as STATE_DISCONNECTED with a
            // non-success status, so it is reported the same way as a dropped link.
            if (status == BluetoothGatt.GATT_SUCCESS && newState == BluetoothProfile.STATE_CONNECTED) {
                broadcast("ACTION_BLE_CONNECTED");
                // Discovery starts only once connected, and its result drives
                // onServicesDiscovered.
                gatt.discoverServices();
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                broadcast("ACTION_BLE_DISCONNECTED");
            }
        }

        // Activamos las notificaciones de la característica de datos MLDP
        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            BluetoothGattService service = gatt.getService(UUID_MLDP_SERVICE);
            if (status != BluetoothGatt.GATT_SUCCESS || service == null) {
                return;
            }
            BluetoothGattCharacteristic data = service.getCharacteristic(UUID_MLDP_DATA);
            // Notifications need both steps: setCharacteristicNotification enables delivery on
            // this side, and writing ENABLE_NOTIFICATION_VALUE to the descriptor asks the remote
            // side to send them.
            if (data != null && gatt.setCharacteristicNotification(data, true)) {
                BluetoothGattDescriptor descriptor = data.getDescriptor(UUID_CCCD);
                if (descriptor != null) {
                    descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                    gatt.writeDescriptor(descriptor);
                }
            }
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            if (UUID_MLDP_DATA.equals(characteristic.getUuid())) {
                Intent intent = new Intent("com.microchip.mldpterminal3.ACTION_BLE_DATA_RECEIVED");
                // Reads the whole value from offset 0. Each notification becomes its own
                // broadcast, so a message sent over several notifications reaches receivers in
                // pieces.
                intent.putExtra("BLE_SERVICE_DATA", characteristic.getStringValue(0));
                sendBroadcast(intent);
            }
        }
    };
}
