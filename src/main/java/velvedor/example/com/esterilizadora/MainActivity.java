/*
 * Drives a sterilizer monitor screen. It binds a Bluetooth LE serial service, tracks the link
 * through a small state machine, and parses the received character stream into recipe and
 * instruction records that are sent to a web server. When the service connection comes up, it
 * either auto-connects to the remembered address or starts a device scan. Broadcast intents from
 * the service then report connection changes and data chunks. Received chunks and the simulated
 * arrays from the three test buttons go through the same marker-driven parse, which shares receta,
 * instruccion, i and empezarAGrabar, so one source can start a sequence and another can continue
 * it. Each completed recipe or instruction is sent as a GET request on an AsyncTask, and onStop
 * saves the device and auto-connect flag that onCreate reads back.
 */
package velvedor.example.com.esterilizadora;

import android.Manifest;
import android.app.Activity;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.app.NotificationCompat;
import android.text.method.ScrollingMovementMethod;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Calendar;

public class MainActivity extends AppCompatActivity {

    private static final String TAG = MainActivity.class.getSimpleName();
    /**
     * Milliseconds that connectWithAddress waits before abortConnection gives up on a connection
     * that has not reported CONNECTED.
     */
    private static final long CONNECT_TIME = 5000;
    /**
     * Preference file name and keys, written in onStop and read back in onCreate.
     */
    private static final String PREFS_NAME = "NAME";
    private static final String PREFS_ADDRESS = "ADDR";
    private static final String PREFS_AUTO_CONNECT = "AUTO";
    private static final String PREFS = "PREFS_ESTERILIZADORA";
    /**
     * Request code for the scan activity result; onCreate also passes it to the permission
     * request.
     */
    private static final int REQ_CODE_SCAN_ACTIVITY = 1;
    /**
     * Request code for the system dialog that asks to turn Bluetooth on, matched in
     * onActivityResult.
     */
    private static final int REQ_CODE_ENABLE_BT = 2;

    private MldpBluetoothService bleService;
    private boolean bleAutoConnect;
    private String bleDeviceAddress;
    private String bleDeviceName;

    /**
     * Connection phases. updateConnectionState maps several of them to the same status text, and
     * the broadcast receiver reads CONNECTED and DISCONNECTING to decide which dialog follows a
     * disconnect.
     */
    private enum State {
        STARTING,
        ENABLING,
        SCANNING,
        CONNECTING,
        CONNECTED,
        DISCONNECTED,
        DISCONNECTING
    }

    /**
     * When true, a CONNECTED broadcast or a failed DISCONNECTED broadcast dismisses the dialog
     * opened by showAutoConnectDialog.
     */
    private boolean attemptingAutoConnect = false;
    State state = State.STARTING;
    TextView tvMensajes;
    TextView tvConnection;
    private Handler connectTimeoutHandler;
    private SharedPreferences prefs;
    private ShowAlertDialogs showAlert;

    /*
    Declaramos icono,texto y titulo para la notificación técnica del teléfono
    La usamos para advertir de la caida de la conexión.
    */
    int icono = R.mipmap.ic_launcher;
    /**
     * Title and text for the notification posted by lanzaNotificacion; the text is appended to the
     * device name.
     */
    String tituloNotificacion = "Se perdió la conexión";
    String textoNotificacion = " no conectado.";

    /*
    Declaramos los array, iteradores y variables para trabajar con los datos que manda
    y recibe el arduino.
    */
    String[] array; //Array auxiliar útilizado para la validación
     /**
      * i is the parse phase: 1 while recipe characters are collected into receta, and 2 after the
      * recipe's closing "!", while characters go to instruccion.
      */
     int i=1,j=1;
    /**
     * These accumulators persist across button presses and received chunks until an "&" resets
     * them.
     */
    String receta="",instruccion="";
    /**
     * hasPermissions requires every entry here, location included, before onServiceConnected will
     * start a scan.
     */
    String[] Permissions = {
            Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.BLUETOOTH,
            Manifest.permission.BLUETOOTH_ADMIN,
    };

    //Formato de fecha para los datos que se guardarán en la BD
    SimpleDateFormat dateformat = new SimpleDateFormat("dd-MMM-yyyy HH:mm:ss");
    /**
     * A "#" turns this on and an "&" turns it off; receta and instruccion are only built and sent
     * while it is true. Both recibeDatos and the broadcast receiver read and write it.
     */
    boolean empezarAGrabar=false;

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void onStop() {
        super.onStop();
        // Guardamos los parametros del service terminal
        prefs = getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        // Guardamos los ultimos valores para su uso
        editor.clear();
        // Because the editor was cleared first, a disabled auto-connect leaves no stale name or
        // address behind, so onCreate only finds them when the flag it reads back is true.
        editor.putBoolean(PREFS_AUTO_CONNECT, bleAutoConnect);
        if (bleAutoConnect) {
            editor.putString(PREFS_NAME, bleDeviceName);
            editor.putString(PREFS_ADDRESS, bleDeviceAddress);
        }
        editor.apply();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Teardown mirrors onCreate. The receiver and binding are released, and the pending
        // timeout is removed so abortConnection cannot run after bleService is set to null.
        unregisterReceiver(bleServiceReceiver);
        connectTimeoutHandler.removeCallbacks(abortConnection);
        unbindService(bleServiceConnection);
        bleService = null;
        // A screen destroyed while still CONNECTED posts the same notification as a dropped link.
        if (state==State.CONNECTED)
        {
            lanzaNotificacion();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        tvMensajes = (TextView) findViewById(R.id.tvMensajes);
        tvConnection = (TextView) findViewById(R.id.tvConection);
        // Permissions are requested only when at least one is missing; on releases before Android
        // 6.0, hasPermissions always returns true, so nothing is requested there.
        if (!hasPermissions(this, Permissions))
            ActivityCompat.requestPermissions(this, Permissions, REQ_CODE_SCAN_ACTIVITY);
        // Registered before the service is bound so that connection and data broadcasts reach
        // bleServiceReceiver; onDestroy unregisters it.
        registerReceiver(bleServiceReceiver, bleServiceIntentFilter());

        prefs = getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        // The saved name and address are loaded only when auto-connect was saved as true, matching
        // what onStop writes.
        if (prefs != null) {
            bleAutoConnect = prefs.getBoolean(PREFS_AUTO_CONNECT, false);
            if (bleAutoConnect) {
                bleDeviceName = prefs.getString(PREFS_NAME, null);
                bleDeviceAddress = prefs.getString(PREFS_ADDRESS, null);
            }
        }
        state = State.STARTING;

        Intent bleServiceIntent = new Intent(this, MldpBluetoothService.class);
        // BIND_AUTO_CREATE creates the service if needed; startup continues in
        // bleServiceConnection.onServiceConnected once the binding is made.
        bindService(bleServiceIntent, bleServiceConnection, Context.BIND_AUTO_CREATE);

        showAlert = new ShowAlertDialogs(this);
        tvMensajes.setMovementMethod(new ScrollingMovementMethod());

        // Created on the main thread, so the abortConnection callback posted by connectWithAddress
        // runs on the UI thread.
        connectTimeoutHandler = new Handler();

        final Button btn1 = (Button) findViewById(R.id.btn1);
        final Button btn2 = (Button) findViewById(R.id.btn2);
        final Button btn3 = (Button) findViewById(R.id.btn3);

        // Each test button loads array with one simulated transmission and parses it. This one
        // starts with "#", names the recipe up to its "!", and then carries two "@"-prefixed
        // instructions, each ended by "!". It has no "&", so the recipe stays open for the next
        // buttons.
        btn1.setOnClickListener(new View.OnClickListener() {

            /*
            Configuramos el método onClick para que cambie la variable de tipo array por el plato
            requerido.
             */
            @Override
            public void onClick(View v) {
                array = new String[]{"#", "P", "A", "P", "A", "S", " ", "C", "O", "N", " ", "C", "H", "O", "R", "I", "Z", "O", "!", "@", "0", "1", "T", "O", "D", "O", " ", "B", "I", "E", "N", "!", "@", "0", "5", "E", "S", "T", "E", "R", "I", "L", "I", "Z", "A", "N", "D", "O", "!"};
                recibeDatos();
            }
        });
        // Carries only one instruction, so it is saved under the recipe left open by btn1. If
        // pressed first, its characters are only displayed, because recording has not started.
        btn2.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                array = new String[]{"@", "0", "8", "E", "N", "F", "R", "I", "A", "N", "D", "O", "!"};
                recibeDatos();
            }
        });
        // Ends with "&": its instruction is saved if a recipe is open, and then receta,
        // instruccion, i and the recording flag are reset.
        btn3.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                array = new String[]{"@", "0", "9", "P", "R", "O", "C", "E", "S", "O", " ", "F", "I", "N", "A", "L", "I", "Z", "A", "D", "O", "!", "&"};
                recibeDatos();
            }
        });
    }

    /*
   Con esté método realizamos la insercción en base de datos a partir de los datos del array,
   lo que permite hacer pruebas con los botones que simulan los datos del arduino.
    */
    public void recibeDatos() {
        // Posición de la catidad de datos
        int dataIndex = 0;

        //Almacen de datos para pasar al textnView
        String data;

        //While para realizar la iteración de los datos
        while (dataIndex < array.length) {


            // Obtenemos los datos
            data = array[dataIndex];
            // Incrementamos el índice de datos
            dataIndex++;

       /*
       Validamos el caso en el que el código empiece a mandar los datos del proceso y de al
       instrucción.
        */
            if (empezarAGrabar) {
                // While recording, each element is shown unless it is one of the markers "&", "!",
                // "@" or "#". Trimming means an element with surrounding spaces still counts as a
                // marker, while a lone space trims to empty and is shown.
                if (!data.trim().equals("&")){
                    if (!data.trim().equals("!")) {
                        if (!data.trim().equals("@")) {
                            if (!data.trim().equals("#")) {
                                tvMensajes.append(data);
                            }
                        }
                    }
                }

                j++;
                /*
                Válidamos caso donde se concatena el mensaje de la receta, omitiendo el @ y la !
                que son utilizados para indicarnos el final de la receta y el inicio de la acción
                 */
                if (!data.trim().equals("@")) {
                    // Non-marker elements extend receta while i is 1 and instruccion while i is 2.
                    // For btn1 this yields the recipe text, then each instruction text including
                    // the two digits that follow its "@".
                    if (!data.trim().equals("!")) {
                        if (i == 1) {
                            receta = receta + data;
                        }
                    }
                }
                //Validamos el caso de la instrucción
                if (!data.trim().equals("@")) {
                    if (!data.trim().equals("!")) {
                        if (i == 2) {
                            instruccion = instruccion + data;
                        }
                    }
                }
                /*
                Válidación para detectar el final de la instrucción dentro de la secuencia de una
                receta e inicia la inserción, también reinicia la concatenación de los datos para
                la insercción de la instrucción que pueda haber o para una nueva.

                 */
                if (data.trim().equals("!")) {
                    // An "!" in phase 2 ends an instruction. It is sent together with the current
                    // receta, and instruccion is emptied so the next "@" block starts fresh, while
                    // i stays 2 so further instructions belong to the same recipe.
                    if (i == 2) {
                        // Imprimimos en el log
                        Log.e(TAG, "Datos recibidos:------" + instruccion + "-------");
                        new guardarProceso().execute("http://servidor.example/esterilizadora/guardarProceso.php?receta=" + encodeParam(receta) + "&instruccion=" + encodeParam(instruccion));
                        tvMensajes.append("\r\n");
                        instruccion = "";
                        j = 1; //reiniciano datos dentro de la variable
                    }
                }

                /*
                Válidación para detectar el final de la receta dentro de la secuencia de una
                receta e inicia la inserción; a partir de aquí se concatenan las instrucciones.

                 */
                if (data.trim().equals("!")) {
                    // This check runs after the phase-2 check, so the "!" that closes the recipe
                    // does not also send an empty instruction: i only becomes 2 once the earlier
                    // check has already been passed over. For example, with recipe characters
                    // collected and i at 1, "!" sends the timestamped receta alone, and later
                    // characters then go to instruccion.
                    if (i == 1) {
                        Calendar c = Calendar.getInstance();
                        String datetime = dateformat.format(c.getTime());
                        // Imprimimos en el log
                        Log.e(TAG, "Datos recibidos:------" + instruccion + "-------");
                        // The trimmed recipe name gets an underscore plus the current time in
                        // dd-MMM-yyyy HH:mm:ss form, so repeated runs of the same recipe get
                        // distinct receta values. The month abbreviation follows the default
                        // locale.
                        receta = receta.trim(); //dato para que concuerde con la BD
                        receta = receta + "_" + datetime;
                        // This request carries only the receta parameter; every later instruction
                        // request in the same sequence repeats this same timestamped receta.
                        new guardarProceso().execute("http://servidor.example/esterilizadora/guardarProceso.php?receta=" + encodeParam(receta));
                        i = 2;
                        tvMensajes.append("\r\n");
                    }
                }

                /*
                Válidación para detectar el fin de la transmisión para la inserción en la BD.
                Arroja el valor de las variables a su valor por default, para una nueva secuencia.
                 */
                if (data.trim().equals("&")) {
                    //Imprimimos en el log
                    Log.e(TAG, "Datos recibidos:------&-------");
                    // "&" closes the transmission: the accumulators and i return to their start
                    // values and recording stops, so the next "#" begins a new recipe.
                    tvMensajes.append("\r\n");
                    receta = "";
                    instruccion = "";
                    i = 1;
                    data = "";
                    empezarAGrabar = false;
                }
            /*
            Cuando no se está grabando, ya no insertará y solo mostrará los datos recibidos.
             */
            } else {
                // Outside recording, elements are only displayed, with markers hidden and a line
                // break after each "!", and nothing is sent.
                if (!data.trim().equals("&")) {
                    if (!data.trim().equals("!")) {
                        if (!data.trim().equals("@")) {
                            if (!data.trim().equals("#")) {
                                tvMensajes.append(data);
                            }
                        }
                    }
                }
                if (data.trim().equals("!")) {
                    tvMensajes.append("\r\n");
                }
            }
            // Checked after the branches above, so the "#" that starts recording is neither shown
            // nor added to receta.
            if (data.trim().equals("#")) {
                empezarAGrabar = true;
            }
            Log.d(TAG, "Datos recibidos:------" + data + "-------");
            tvMensajes.setMovementMethod(new ScrollingMovementMethod());
        }
    }

    /**
     * Returns false as soon as one permission is not granted. Below Android 6.0, or with a null
     * context or array, it returns true without checking, since those releases grant permissions
     * at install time.
     */
    public static boolean hasPermissions(Context context, String ... permissions) {
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && context != null && permissions != null) {
            for (String permission : permissions) {
                if (ActivityCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                    return false;
                }
            }
        }
        return true;
    }

    @Override
    public void onBackPressed() {
        // Exit goes through ShowAlertDialogs, which is handed a runnable that disconnects the link
        // and then finishes the activity.
        showAlert.showExitMenuDialog(new Runnable(){
            public void run() {
                bleService.disconnect();
                finish();
            }});
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main_terminal_menu,menu);
        // Runs again each time updateConnectionState invalidates the menu. The disconnect item is
        // visible only while CONNECTED; in every other state it is hidden and the connect item is
        // shown.
        if(state == State.CONNECTED) {
            menu.findItem(R.id.menu_disconnect).setVisible(true);
            menu.findItem(R.id.menu_connect).setVisible(false);
        }
        else {
            menu.findItem(R.id.menu_disconnect).setVisible(false);
            if (bleDeviceAddress != null) {
                menu.findItem(R.id.menu_connect).setVisible(true);
            }
            else menu.findItem(R.id.menu_connect).setVisible(true);
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean retValue = true;
        switch(item.getItemId()) {
            case R.id.menu_scan:
                startScan();
                break;
            case R.id.menu_connect:
                // Connect does nothing until a device address is known, either from preferences or
                // from a scan.
                if (bleDeviceAddress != null)
                    connectWithAddress(bleDeviceAddress);
                break;
            case R.id.menu_disconnect:
                // Setting DISCONNECTING before disconnecting makes the receiver treat the
                // resulting DISCONNECTED broadcast as requested and skip the failed-connection
                // dialog.
                state = State.DISCONNECTING;
                updateConnectionState();
                bleService.disconnect();
                break;
            default:
                retValue = super.onOptionsItemSelected(item);
                break;
        }
        return retValue;
    }

/*
Método que lanza la notificación técnica del lado del Android.
 */
    public void lanzaNotificacion() {

        // Posts with id 1, so each call replaces the previous notification instead of adding
        // another. Auto-cancel removes it when tapped. The vibration pattern alternates wait and
        // vibrate durations in milliseconds, starting with a wait.
        NotificationManager mNotifyMgr = (NotificationManager) getApplicationContext().getSystemService(getApplicationContext().NOTIFICATION_SERVICE);
        NotificationCompat.Builder mBuilder = (NotificationCompat.Builder) new NotificationCompat.Builder(getApplicationContext())
                .setSmallIcon(icono)
                .setContentTitle(tituloNotificacion)
                .setContentText(bleDeviceName + textoNotificacion)
                .setVibrate(new long[]{100, 250, 100, 500})
                .setAutoCancel(true);
        mNotifyMgr.notify(1, mBuilder.build());

    }

    /**
     * Only these four actions reach bleServiceReceiver. The receiver compares against the same
     * literal strings, so any change must be made in both places.
     */
    private static IntentFilter bleServiceIntentFilter() {
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.microchip.mldpterminal3.ACTION_BLE_REQ_ENABLE_BT");
        intentFilter.addAction("com.microchip.mldpterminal3.ACTION_BLE_CONNECTED");
        intentFilter.addAction("com.microchip.mldpterminal3.ACTION_BLE_DISCONNECTED");
        intentFilter.addAction("com.microchip.mldpterminal3.ACTION_BLE_DATA_RECEIVED");
        return intentFilter;
    }

    private final ServiceConnection bleServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder service) {
            // Casting to LocalBinder gives this activity direct access to the bound service
            // object.
            MldpBluetoothService.LocalBinder binder = (MldpBluetoothService.LocalBinder) service;
            bleService = binder.getService();
            // automatically connect to last connected device, if any
            if (bleService.isBluetoothRadioEnabled()) {
                if (bleAutoConnect && (bleDeviceAddress != null) ) {
                    attemptingAutoConnect = true;
                    showAutoConnectDialog();
                    if (!connectWithAddress(bleDeviceAddress)) showNoConnectDialog();
                }
                else if (hasPermissions(MainActivity.this, Permissions))
                    startScan();
            }
            else { // request BT turn on
                // With the radio off, the system enable request is launched, and its answer
                // continues in onActivityResult under REQ_CODE_ENABLE_BT.
                state = State.ENABLING;
                updateConnectionState();
                Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                startActivityForResult(enableBtIntent, REQ_CODE_ENABLE_BT);
                Log.d(TAG, "Requesting user to enable Bluetooth radio");
            }
        }
        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            // startScan checks for this null before disconnecting.
            bleService = null;
        }
    };

    // Handling the received broadcasting intents
    private final BroadcastReceiver bleServiceReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            // A successful connection removes the pending abortConnection callback, so the timeout
            // cannot later disconnect the new link.
            if ("com.microchip.mldpterminal3.ACTION_BLE_CONNECTED".equals(action)) {
                // remove timeout callbacks
                connectTimeoutHandler.removeCallbacks(abortConnection);
                Log.d(TAG,"Received intent  ACTION_BLE_CONNECTED");
                state = State.CONNECTED;
                updateConnectionState();
                if (attemptingAutoConnect) {
                    showAlert.dismiss();
                }
            }
            else if ("com.microchip.mldpterminal3.ACTION_BLE_DISCONNECTED".equals(action)) {
                Log.d(TAG,"Received intent ACTION_BLE_DISCONNECTED");
                // A drop from CONNECTED counts as a lost connection; from any other state it is a
                // failed attempt, whose failure dialog is skipped when the disconnect was
                // requested (DISCONNECTING). Either way the state ends as DISCONNECTED.
                if (state == State.CONNECTED) {
                    showLostConnectionDialog();
                }
                else {   // connection attempt failed
                    if (attemptingAutoConnect) showAlert.dismiss();
                    clearUI();
                    if (state!=State.DISCONNECTING)
                        showNoConnectDialog();
                }
                state = State.DISCONNECTED;
                updateConnectionState();
            }
            else if ("com.microchip.mldpterminal3.ACTION_BLE_DATA_RECEIVED".equals(action)) {
                Log.d(TAG,"Received intent ACTION_BLE_DATA_RECEIVED");
                // Each broadcast carries one chunk of text. A marker is only recognised when the
                // whole trimmed chunk equals it, so markers must arrive as separate chunks.
                String data = intent.getStringExtra("BLE_SERVICE_DATA");
                if (data != null) {

                    /*
                    Caso para cuando se están grabando los datos, por lo tanto se muestra
                    el mensaje y se inserta la receta y la acción en la base de datos.
                    */
                    if(empezarAGrabar){
                        // Unlike recibeDatos, received chunks are shown as they arrive while
                        // recording, markers included.
                        tvMensajes.append(data);

                        /*
                      Válidamos caso donde se concatena el mensaje de la receta, omitiendo el @ y la !
                      que son utilizados para indicarnos el final de la receta y el inicio de la acción
                       */
                        if(!data.trim().equals("@")) {
                            // Same accumulation rule as recibeDatos: chunks other than "@" and "!"
                            // extend receta in phase 1 and instruccion in phase 2.
                            if (!data.trim().equals("!")) {
                                if (i == 1) {
                                    receta = receta + data;
                                }
                            }
                        }
                    /*
                    Validamos el caso de la instrucción
                     */
                        if(!data.trim().equals("@")) {
                            if (!data.trim().equals("!")) {
                                if (i == 2) {
                                    instruccion = instruccion + data;
                                }
                            }
                        }
                        /*
                        Válidación para detectar el fin de la transmisión. Arroja el valor de las
                        variables a su valor por default, para una nueva secuencia.

                         */
                        if (data.trim().equals("&")) {
                            //Imprimimos en el log
                            Log.e(TAG, "Datos recibidos:------&-------");
                            // "&" resets the parse as in recibeDatos and also shows the received
                            // chunk in a short toast. It is checked before the "!" cases, which a
                            // chunk equal to "&" cannot match anyway.
                            tvMensajes.append("\r\n");
                            receta = "";
                            instruccion = "";
                            i=1;
                            empezarAGrabar=false;

                            //Se imprime un Toast para indicarle al usuario que ya se terminó de imprimir por completo la acción.
                            Toast.makeText(MainActivity.this, ""+data, Toast.LENGTH_SHORT).show();
                        }
                        /*
                        Válidación para detectar el final de la insturcción dentro de la secuencia de una
                        receta e inicia la inserción, también reinicia la concatenación de los datos para
                        la insercación de la instrucción que pueda haber o para una nueva.

                         */
                        if(data.trim().equals("!")) {
                            // Ends an instruction as in recibeDatos: sends receta with instruccion
                            // and empties instruccion, keeping phase 2 for further instructions.
                            if(i==2) {
                                // Imprimimos en el log
                                Log.e(TAG, "Datos recibidos:------" + instruccion + "-------");
                                new guardarProceso().execute("http://servidor.example/esterilizadora/guardarProceso.php?receta=" + encodeParam(receta) + "&instruccion=" + encodeParam(instruccion));
                                tvMensajes.append("\r\n");
                                instruccion = "";
                            }
                        }
                        /*
                        Válidación para detectar el final de la recta dentro de la secuencia de una
                        receta e inicia la inserción; a partir de aquí se concatenan las instrucciones.

                         */
                        if(data.trim().equals("!")) {
                            // Placed after the phase-2 check for the same reason as in
                            // recibeDatos: the recipe's closing "!" switches i to 2 only after
                            // that check has been passed over, so no empty instruction is sent.
                            if(i==1) {
                                Calendar c = Calendar.getInstance();
                                String datetime = dateformat.format(c.getTime());
                                // Imprimimos en el log
                                Log.e(TAG, "Datos recibidos:------" + instruccion + "-------");
                                receta = receta.trim(); //dato para que concuerde con la BD
                                receta = receta +"_"+datetime;
                                new guardarProceso().execute("http://servidor.example/esterilizadora/guardarProceso.php?receta=" + encodeParam(receta));
                                i=2;
                                tvMensajes.append("\r\n");
                            }
                        }
                    }

                    //Para el caso de todos los datos se mandaran al textnView sin ser validados.
                    else{

                        // Outside recording, every chunk is shown unfiltered, including a "#",
                        // with a line break added after "!".
                        tvMensajes.append(data);

                        if(data.trim().equals("!")) {
                            tvMensajes.append("\r\n");
                        }
                    }
                    // Tested after the branches, so the "#" chunk itself is not added to receta;
                    // the recipe text starts with the next chunk.
                    if (data.trim().equals("#")) {
                        empezarAGrabar = true;
                    }
                    Log.d(TAG,"Datos recibidos:------" + data + "-------");
                    tvMensajes.setMovementMethod(new ScrollingMovementMethod());
                }
            }
        }
    };

    private Runnable abortConnection = new Runnable() {
        @Override
        public void run() {
            // Runs CONNECT_TIME after connectWithAddress. If the state has already moved on,
            // whether to CONNECTED or to DISCONNECTED after a failure broadcast, it does nothing.
            if (state == State.CONNECTING) {
                bleService.disconnect();
                showNoConnectDialog();
            }
        }
    };

    private boolean connectWithAddress(String address) {
        // Sets CONNECTING and arms the timeout before calling connect, so a fast CONNECTED
        // broadcast finds a callback to remove. The boolean from bleService.connect is returned,
        // and callers show the failure dialog when it is false; the connection outcome arrives
        // later as a broadcast.
        state = State.CONNECTING;
        updateConnectionState();
        connectTimeoutHandler.postDelayed(abortConnection,CONNECT_TIME);
        return bleService.connect(address);
    }

    private void showAutoConnectDialog() {
        // Marks the state CONNECTING and opens the auto-connect dialog, handing it a runnable that
        // starts a scan.
        state = State.CONNECTING;
        updateConnectionState();
        showAlert.showAutoConnectDialog(new Runnable() {
            public void run() {
                startScan();
            }});
    }

    private void showNoConnectDialog() {
        // Both failure dialogs set DISCONNECTED and post the lost-connection notification before
        // opening, each with a runnable that starts a new scan.
        state = State.DISCONNECTED;
        updateConnectionState();
        lanzaNotificacion();
        showAlert.showFailedToConnectDialog(new Runnable() {
            public void run() {
                startScan();
            }});
    }

    private void showLostConnectionDialog() {
        state = State.DISCONNECTED;
        updateConnectionState();
        lanzaNotificacion();
        showAlert.showLostConnectionDialog(new Runnable() {
            public void run() {
                startScan();
            }});
    }

    private void startScan() {
        // Any current link is dropped first, and the DISCONNECTING state keeps the resulting
        // broadcast from opening the failure dialog. The chosen device returns in onActivityResult
        // under REQ_CODE_SCAN_ACTIVITY.
        if (bleService != null) {
            bleService.disconnect();
            state = State.DISCONNECTING;
        }
        updateConnectionState();
        Intent bleScanActivityIntent = new Intent(this, MldpBluetoothScanActivity.class);
        startActivityForResult(bleScanActivityIntent, REQ_CODE_SCAN_ACTIVITY);
    }

    private void updateConnectionState() {
        // runOnUiThread makes the view updates happen on the UI thread, whichever thread calls
        // this. The status line is rebuilt from the state, the device name (or a placeholder when
        // unknown) and the address, and the options menu is invalidated so its items follow the
        // state.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                switch (state) {
                    case CONNECTING:
                        tvConnection.setText("Estado: Conectando...");
                        break;
                    case CONNECTED:
                        tvConnection.setText("Estado: Conectado");
                        break;
                    case STARTING:
                    case SCANNING:
                    case ENABLING:
                    case DISCONNECTED:
                        tvConnection.setText("Estado: No conectado");
                        break;
                    case DISCONNECTING:
                        tvConnection.setText("Estado: Desconectado");
                        break;
                    // Every enum value has a case above, so this branch is not reached.
                    default:
                        // program should never get here
                        state = State.STARTING;
                        break;
                }
                invalidateOptionsMenu();
                tvConnection.append("\nDispositivo: ");
                if (bleDeviceName!=null)
                    tvConnection.append(bleDeviceName);
                else tvConnection.append("Desconocido");

                if (bleDeviceAddress!=null)
                    tvConnection.append(" - " + bleDeviceAddress);
            }
        });
    }

    // Clear the text view.
    private void clearUI() {
        // Empties the received-message view; the receiver calls this after a failed connection
        // attempt.
        tvMensajes.setText(null);

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent result) {
        // After Bluetooth is turned on, the same choice as in onServiceConnected is made:
        // auto-connect to the saved address, or scan. A refusal leaves the state as ENABLING.
        if(requestCode == REQ_CODE_ENABLE_BT) {
            if (resultCode == Activity.RESULT_OK) {
                if (bleAutoConnect && (bleDeviceAddress != null) ) {
                    attemptingAutoConnect = true;
                    showAutoConnectDialog();
                    if (!connectWithAddress(bleDeviceAddress)) showNoConnectDialog();
                }
                else {
                    startScan();
                }
            }
        }
        else {
            if (requestCode == REQ_CODE_SCAN_ACTIVITY) {
                // The user picked a bluetooth device from the list
                showAlert.dismiss();
                // The scan activity returns the chosen address, name and auto-connect flag, with
                // auto-connect defaulting to true when absent. Without an address, or when the
                // scan is cancelled, the state becomes DISCONNECTED.
                if (resultCode == Activity.RESULT_OK ) {
                    bleDeviceAddress = result.getStringExtra("BLE_SCAN_DEVICE_ADDRESS");
                    bleDeviceName = result.getStringExtra("BLE_SCAN_DEVICE_NAME");
                    bleAutoConnect = result.getBooleanExtra("BLE_SCAN_AUTO_CONNECT", true);
                    if (bleDeviceAddress == null) {
                            state = State.DISCONNECTED;
                            updateConnectionState();
                        }
                    else {
                        state = State.CONNECTING;
                        updateConnectionState();
                        connectWithAddress(bleDeviceAddress);
                    }
                }
                else { // user cancelled BT device scan
                    state = State.DISCONNECTED;
                    updateConnectionState();
                }
            }
            super.onActivityResult(requestCode, resultCode, result);
        }
    }

    // Given a URL, establishes an HttpUrlConnection and retrieves
// the web page content as a InputStream, which it returns as
// a string.
    private String downloadUrl(String myurl) throws IOException {
        // Any spaces left in the URL are escaped as %20; parameters from encodeParam already
        // contain none.
        myurl= myurl.replace(" ","%20");

        InputStream is = null;
        // Only read the first 500 characters of the retrieved
        // web page content.
        int len = 500;
        Log.i("URL", ""+myurl);
        try {
            URL url = new URL(myurl);
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            // Read timeout is 10 s and connect timeout 15 s. A timeout surfaces as an IOException,
            // which doInBackground turns into a null result.
            conn.setReadTimeout(10000 /* milliseconds */);
            conn.setConnectTimeout(15000 /* milliseconds */);
            conn.setRequestMethod("GET");
            conn.setDoInput(true);
            // Starts the query
            conn.connect();
            // The status code is only logged. For HTTP error codes getInputStream throws an
            // IOException, so the caller still gets null.
            int response = conn.getResponseCode();
            Log.d("respuesta", "The response is: " + response);
            is = conn.getInputStream();

            // Convert the InputStream into a string
            String contentAsString = readIt(is, len);
            return contentAsString;

            // Makes sure that the InputStream is closed after the app is
            // finished using it.
        }
        finally {
            // The finally block closes the stream whether reading succeeded or threw.
            if (is != null) {
                is.close();
            }
        }
    }

    // Encodes a value for use as a query parameter.
    private static String encodeParam(String value) {
        try {
            // URLEncoder applies form encoding, which writes spaces as "+"; replacing them gives
            // %20, while literal plus signs are already encoded as %2B and are unaffected. For
            // example, "A B" becomes "A%20B". UTF-8 is always supported, so the catch only wraps
            // the checked exception.
            return URLEncoder.encode(value, "UTF-8").replace("+", "%20");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    // Reads an InputStream and converts it to a String.
    public String readIt(InputStream stream, int len) throws IOException, UnsupportedEncodingException {
        Reader reader = null;
        // A single read fills at most len characters and unused slots stay '\0', so the returned
        // string is always len characters long, which is 500 when called from downloadUrl.
        reader = new InputStreamReader(stream, "UTF-8");
        char[] buffer = new char[len];
        reader.read(buffer);
        return new String(buffer);
    }

    // Uses AsyncTask to create a task away from the main UI thread. This task takes a
// URL string and uses it to create an HttpUrlConnection. Once the connection
// has been established, the AsyncTask downloads the contents of the webpage as
// an InputStream, which is converted into a string.

    private class guardarProceso extends AsyncTask<String, Void, String> {

        /**
         * Runs one GET off the UI thread. Any IOException becomes a null result, which
         * onPostExecute reports; a non-null response body is otherwise ignored.
         */
        @Override


        protected String doInBackground(String... urls) {

            // params comes from the execute() call: params[0] is the url.
            try {
                return downloadUrl(urls[0]);
            } catch (IOException e) {
                return null;
            }
        }

        // Si el servidor no se alcanzó o respondió con error, se avisa al usuario.
        @Override
        protected void onPostExecute(String resultado) {
            // onPostExecute runs on the UI thread, so the toast can be shown directly when the
            // request failed.
            if (resultado == null) {
                Toast.makeText(MainActivity.this, "No se pudo guardar en el servidor", Toast.LENGTH_SHORT).show();
            }
        }

    }


}
