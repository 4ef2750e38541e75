/*
 * Starts an LE scan when created and shows each device found once, as name and address. When the
 * user taps a row it stops the scan and finishes with RESULT_OK, returning that device's address
 * and name and the state of the auto-connect checkbox. Rows in listaAdapter and entries in
 * dispositivos are added together, so a tapped position indexes straight into dispositivos.
 * onDestroy stops the scan again for the case where the screen closes without a choice.
 */
package velvedor.example.com.esterilizadora;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ListView;

import java.util.ArrayList;

/*
Busca dispositivos BLE y devuelve a MainActivity el que elige el usuario.
 */
public class MldpBluetoothScanActivity extends AppCompatActivity {

    private BluetoothAdapter bluetoothAdapter;
    /**
     * Devices in the order they were found; row i of listaAdapter always describes
     * dispositivos.get(i).
     */
    private final ArrayList<BluetoothDevice> dispositivos = new ArrayList<>();
    private ArrayAdapter<String> listaAdapter;
    private CheckBox chkAutoConnect;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_scan);
        chkAutoConnect = (CheckBox) findViewById(R.id.chkAutoConnect);
        ListView lvDispositivos = (ListView) findViewById(R.id.lvDispositivos);
        listaAdapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1);
        lvDispositivos.setAdapter(listaAdapter);
        lvDispositivos.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The position only works as an index because onLeScan appends to both lists in
                // one step.
                BluetoothDevice device = dispositivos.get(position);
                bluetoothAdapter.stopLeScan(scanCallback);
                Intent result = new Intent();
                result.putExtra("BLE_SCAN_DEVICE_ADDRESS", device.getAddress());
                result.putExtra("BLE_SCAN_DEVICE_NAME", device.getName());
                result.putExtra("BLE_SCAN_AUTO_CONNECT", chkAutoConnect.isChecked());
                setResult(Activity.RESULT_OK, result);
                finish();
            }
        });
        bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        bluetoothAdapter.startLeScan(scanCallback);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        bluetoothAdapter.stopLeScan(scanCallback);
    }

    private final BluetoothAdapter.LeScanCallback scanCallback = new BluetoothAdapter.LeScanCallback() {
        @Override
        public void onLeScan(final BluetoothDevice device, int rssi, byte[] scanRecord) {
            // Results can arrive off the UI thread, so both lists are touched only on the UI
            // thread; the contains check and the two adds cannot interleave.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Cada dispositivo se lista una sola vez
                    if (!dispositivos.contains(device)) {
                        dispositivos.add(device);
                        listaAdapter.add(device.getName() + "\n" + device.getAddress());
                    }
                }
            });
        }
    };
}
