/*
 * Drives MainActivity the way a user would, under Robolectric. setUp prepares the phone and starts
 * a local HttpServer that records every decoded query sent to guardarProceso.php. The JVM HTTP
 * proxy points at that server, so the app's requests reach it whatever host they name. The helpers
 * chain together: buscar opens the scan, elegir taps a row and returns the result, conectar gives
 * the GATT the app opened, and conectado makes the shadow accept it.
 */
package velvedor.example.com.esterilizadora;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

// Cada trabajo de la app, manejado como lo haría el usuario; el dispositivo son las sombras Bluetooth de Robolectric
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * The device address used by the connection helpers; the expected status texts include it.
     */
    private static final String DIR = "00:1E:C0:12:34:56";
    /**
     * Tests append the device part: Desconocido when no device is known, or the device name, " - "
     * and DIR after a connection has ended.
     */
    private static final String NO_CONECTADO = "Estado: No conectado\nDispositivo: ";

    private Application app;
    private BluetoothAdapter adapter;
    private HttpServer servidor;
    /**
     * Filled on the server's handler thread and read on the test thread, hence the synchronized
     * list.
     */
    private final List<String> guardadas = Collections.synchronizedList(new ArrayList<String>());

    @Before
    public void setUp() throws Exception {
        Inicio.prepararTelefono();
        app = RuntimeEnvironment.getApplication();
        adapter = BluetoothAdapter.getDefaultAdapter();
        // El servidor de guardarProceso.php de la prueba, alcanzado a través del proxy
        servidor = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        servidor.createContext("/esterilizadora/guardarProceso.php", exchange -> {
            // Stores the query already decoded, so assertions compare plain text such as
            // "&instruccion=01TODO BIEN".
            guardadas.add(URLDecoder.decode(exchange.getRequestURI().getRawQuery(), "UTF-8"));
            // A length of -1 sends the 200 with no body.
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        servidor.start();
        System.setProperty("http.proxyHost", "127.0.0.1");
        // The server was created on port 0, so the port the system picked is read back from it.
        System.setProperty("http.proxyPort", String.valueOf(servidor.getAddress().getPort()));
    }

    @After
    public void tearDown() {
        // Each test starts its own server, so the proxy settings are cleared to keep them from
        // outliving it.
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
        servidor.stop(0);
    }

    /**
     * setup runs create, start, postCreate, resume and visible, so the activity is in the
     * foreground when returned.
     */
    private static MainActivity iniciar() {
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    private static String texto(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static void idle() {
        // Runs everything that is due on the main looper, including broadcasts and runOnUiThread
        // tasks, without advancing the clock.
        shadowOf(getMainLooper()).idle();
    }

    private BluetoothDevice dispositivo(String nombre, String direccion) {
        BluetoothDevice device = adapter.getRemoteDevice(direccion);
        shadowOf(device).setName(nombre);
        return device;
    }

    private static Intent siguienteActividad(MainActivity main) {
        // Takes the next activity started for result off the queue, so each call sees a newer
        // start.
        return shadowOf(main).getNextStartedActivityForResult().intent;
    }

    // Abre la búsqueda desde el menú y le entrega los dispositivos encontrados
    private MldpBluetoothScanActivity buscar(MainActivity main, BluetoothDevice... encontrados) {
        shadowOf(main).clickMenuItem(R.id.menu_scan);
        MldpBluetoothScanActivity scan =
                Robolectric.buildActivity(MldpBluetoothScanActivity.class, siguienteActividad(main)).setup().get();
        for (BluetoothDevice device : encontrados) {
            // getSingleLeScanCallback requires exactly one registered callback; onLeScan ignores
            // the RSSI and scan record.
            shadowOf(adapter).getSingleLeScanCallback().onLeScan(device, -60, new byte[0]);
        }
        // onLeScan posts to the UI thread, so the rows only appear after idling.
        idle();
        return scan;
    }

    // Toca un dispositivo de la lista y devuelve el resultado a MainActivity
    private static void elegir(MainActivity main, MldpBluetoothScanActivity scan, int posicion) {
        ((ListView) scan.findViewById(R.id.lvDispositivos)).performItemClick(null, posicion, posicion);
        // The tap must have finished the scan, otherwise there is no result to deliver.
        assertTrue(scan.isFinishing());
        // Delivers the scan's result code and intent to MainActivity as the system would on
        // return.
        shadowOf(main).receiveResult(scan.getIntent(), shadowOf(scan).getResultCode(), shadowOf(scan).getResultIntent());
    }

    private BluetoothGatt conectar(MainActivity main) {
        BluetoothDevice device = dispositivo("RN4020", DIR);
        elegir(main, buscar(main, device), 0);
        // Takes the last GATT, because a reconnection opens another one
        // (recuerdaElDispositivoYSeConectaAlIniciar expects two).
        List<BluetoothGatt> gatts = shadowOf(device).getBluetoothGatts();
        return gatts.get(gatts.size() - 1);
    }

    // El dispositivo elegido acepta la conexión
    private BluetoothGatt conectado(MainActivity main) {
        BluetoothGatt gatt = conectar(main);
        // The shadow reports the connection to the service's callback, and idle lets the resulting
        // broadcast reach MainActivity.
        gatt.connect();
        idle();
        return gatt;
    }

    private List<Notification> notificaciones() {
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
    }

    // Espera las peticiones que hace el AsyncTask y un rato más, por si llegan de más
    private List<String> guardadas(int cuantas) throws InterruptedException {
        // Polls up to 200 times at 25 ms, about 5 s, then waits 300 ms more so any extra request
        // lands and fails the size check; with cuantas 0 only that wait remains.
        for (int k = 0; k < 200 && guardadas.size() < cuantas; k++) {
            idle();
            Thread.sleep(25);
        }
        Thread.sleep(300);
        idle();
        return guardadas;
    }

    @Test
    public void alIniciarPidePermisosYEnlazaElServicio() {
        MainActivity main = iniciar();
        // No device is remembered yet, so the device part reads Desconocido.
        assertEquals(NO_CONECTADO + "Desconocido", texto(main, R.id.tvConection));
        assertTrue(Arrays.asList(shadowOf(main).getLastRequestedPermission().requestedPermissions)
                .containsAll(Arrays.asList(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.BLUETOOTH_ADMIN)));
        assertEquals(1, shadowOf(app).getBoundServiceConnections().size());
    }

    @Test
    public void conBluetoothApagadoPideEncenderloYLuegoBusca() {
        shadowOf(adapter).setEnabled(false);
        MainActivity main = iniciar();
        Intent pedido = siguienteActividad(main);
        // With the radio off the first activity started is the enable request, and the scan opens
        // only after RESULT_OK.
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, pedido.getAction());
        shadowOf(main).receiveResult(pedido, Activity.RESULT_OK, null);
        assertEquals(MldpBluetoothScanActivity.class.getName(), siguienteActividad(main).getComponent().getClassName());
    }

    @Test
    public void buscarListaCadaDispositivoUnaVezYConectaAlElegido() {
        MainActivity main = iniciar();
        BluetoothDevice a = dispositivo("RN4020 A", "00:1E:C0:00:00:0A");
        BluetoothDevice b = dispositivo("RN4020 B", "00:1E:C0:00:00:0B");
        // a is reported twice, but the contains check keeps a single row for it, giving 2 rows
        // with b at position 1.
        MldpBluetoothScanActivity scan = buscar(main, a, b, a);
        assertEquals(2, ((ListView) scan.findViewById(R.id.lvDispositivos)).getAdapter().getCount());
        elegir(main, scan, 1);
        // Choosing a device must unregister the scan callback.
        assertTrue(shadowOf(adapter).getLeScanCallbacks().isEmpty());
        assertEquals("Estado: Conectando...\nDispositivo: RN4020 B - 00:1E:C0:00:00:0B", texto(main, R.id.tvConection));
        // Only the chosen device gets a connection attempt.
        assertEquals(1, shadowOf(b).getBluetoothGatts().size());
        assertTrue(shadowOf(a).getBluetoothGatts().isEmpty());
    }

    @Test
    public void alConectarOfreceDesconectarYNoVenceElPlazo() {
        MainActivity main = iniciar();
        conectado(main);
        assertEquals("Estado: Conectado\nDispositivo: RN4020 - " + DIR, texto(main, R.id.tvConection));
        RoboMenu menu = new RoboMenu(main);
        main.onCreateOptionsMenu(menu);
        assertTrue(menu.findItem(R.id.menu_disconnect).isVisible());
        assertFalse(menu.findItem(R.id.menu_connect).isVisible());
        // Six seconds passes the five-second limit checked in the next test; no dialog means the
        // timeout did not fire after connecting.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(6));
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void sinRespuestaEnCincoSegundosAvisaYOfreceBuscar() {
        MainActivity main = iniciar();
        conectar(main);
        // conectar never calls gatt.connect, so the attempt stays pending until the five-second
        // timeout.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(5));
        AlertDialog dialogo = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialogo.isShowing());
        assertEquals(1, notificaciones().size());
        assertEquals(NO_CONECTADO + "RN4020 - " + DIR, texto(main, R.id.tvConection));
        dialogo.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(MldpBluetoothScanActivity.class.getName(), siguienteActividad(main).getComponent().getClassName());
    }

    @Test
    public void cerrarMientrasConectaNoFallaAlVencerElPlazo() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        conectar(controller.get());
        // The timeout falls due after the activity is destroyed; the test passes if idling past it
        // throws nothing.
        controller.pause().stop().destroy();
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(5));
    }

    @Test
    public void intentoFallidoAvisaQueNoSePudoConectar() {
        MainActivity main = iniciar();
        conectar(main);
        // A non-success status together with STATE_DISCONNECTED is how a failed attempt reaches
        // the service's callback.
        shadowOf(adapter.getRemoteDevice(DIR)).simulateGattConnectionChange(133, BluetoothProfile.STATE_DISCONNECTED);
        idle();
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
        assertEquals(NO_CONECTADO + "RN4020 - " + DIR, texto(main, R.id.tvConection));
    }

    @Test
    public void desconectarDesdeElMenu() {
        MainActivity main = iniciar();
        BluetoothGatt gatt = conectado(main);
        shadowOf(main).clickMenuItem(R.id.menu_disconnect);
        assertEquals("Estado: Desconectado\nDispositivo: RN4020 - " + DIR, texto(main, R.id.tvConection));
        assertFalse(shadowOf(gatt).isConnected());
        // Right after the click the text reads Desconectado; once the disconnect broadcast is
        // handled it returns to the not-connected text, and no dialog is shown, unlike a dropped
        // link.
        idle();
        assertEquals(NO_CONECTADO + "RN4020 - " + DIR, texto(main, R.id.tvConection));
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void conexionPerdidaAvisaConDialogoYNotificacion() {
        MainActivity main = iniciar();
        BluetoothGatt gatt = conectado(main);
        // The link drops after being established, so a lost connection is expected rather than a
        // failed attempt.
        shadowOf(gatt.getDevice()).simulateGattConnectionChange(8, BluetoothProfile.STATE_DISCONNECTED);
        idle();
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
        assertEquals("Se perdió la conexión", notificaciones().get(0).extras.getString(Notification.EXTRA_TITLE));
        assertEquals(NO_CONECTADO + "RN4020 - " + DIR, texto(main, R.id.tvConection));
    }

    @Test
    public void recuerdaElDispositivoYSeConectaAlIniciar() {
        ActivityController<MainActivity> primera = Robolectric.buildActivity(MainActivity.class).setup();
        conectar(primera.get());
        // The auto-connect box is left as it was, so the device stays remembered after this
        // activity is destroyed.
        primera.pause().stop().destroy();

        MainActivity main = iniciar();
        assertEquals("Estado: Conectando...\nDispositivo: RN4020 - " + DIR, texto(main, R.id.tvConection));
        AlertDialog dialogo = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialogo.isShowing());
        List<BluetoothGatt> gatts = shadowOf(adapter.getRemoteDevice(DIR)).getBluetoothGatts();
        // Index 0 is the first activity's GATT; index 1 is the automatic reconnection.
        assertEquals(2, gatts.size());
        gatts.get(1).connect();
        idle();
        // Accepting the connection must close the auto-connect dialog.
        assertFalse(dialogo.isShowing());
        assertEquals("Estado: Conectado\nDispositivo: RN4020 - " + DIR, texto(main, R.id.tvConection));
    }

    @Test
    public void sinConexionAutomaticaNoRecuerdaElDispositivo() {
        ActivityController<MainActivity> primera = Robolectric.buildActivity(MainActivity.class).setup();
        MldpBluetoothScanActivity scan = buscar(primera.get(), dispositivo("RN4020", DIR));
        ((CheckBox) scan.findViewById(R.id.chkAutoConnect)).setChecked(false);
        // With the box unchecked the result carries BLE_SCAN_AUTO_CONNECT false, so the next start
        // remembers nothing and opens no second GATT.
        elegir(primera.get(), scan, 0);
        primera.pause().stop().destroy();

        MainActivity main = iniciar();
        assertEquals(NO_CONECTADO + "Desconocido", texto(main, R.id.tvConection));
        assertEquals(1, shadowOf(adapter.getRemoteDevice(DIR)).getBluetoothGatts().size());
    }

    @Test
    public void atrasPreguntaYAlConfirmarDesconectaYCierra() {
        MainActivity main = iniciar();
        BluetoothGatt gatt = conectado(main);
        main.onBackPressed();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertFalse(shadowOf(gatt).isConnected());
        assertTrue(main.isFinishing());
    }

    @Test
    public void losBotonesGuardanCadaRecetaEInstruccionUnaVez() throws Exception {
        MainActivity main = iniciar();
        // btn1 is pressed twice so that two separate recipes are recorded.
        for (int boton : new int[]{R.id.btn1, R.id.btn2, R.id.btn3, R.id.btn1}) {
            main.findViewById(boton).performClick();
        }
        // Trace: btn1 sends the recipe plus 01 and 05 (3), btn2 sends 08, btn3 sends 09, and btn1
        // again starts a second recipe with 01 and 05 (3), giving 8.
        List<String> peticiones = guardadas(8);
        assertEquals(8, peticiones.size());
        String receta = peticiones.get(0);
        String receta2 = peticiones.get(5);
        // The receta value is the name, an underscore and a timestamp ending in hh:mm:ss; every
        // instruction request repeats the same value.
        assertTrue(receta, receta.matches("receta=PAPAS CON CHORIZO_\\d\\d-.+ \\d\\d:\\d\\d:\\d\\d"));
        assertTrue(receta2, receta2.matches("receta=PAPAS CON CHORIZO_.+"));
        assertEquals(Arrays.asList(receta, receta + "&instruccion=01TODO BIEN", receta + "&instruccion=05ESTERILIZANDO",
                receta + "&instruccion=08ENFRIANDO", receta + "&instruccion=09PROCESO FINALIZADO",
                receta2, receta2 + "&instruccion=01TODO BIEN", receta2 + "&instruccion=05ESTERILIZANDO"), peticiones);
        // Lines end in CRLF, and a blank line follows each finished process.
        assertEquals("PAPAS CON CHORIZO\r\n01TODO BIEN\r\n05ESTERILIZANDO\r\n08ENFRIANDO\r\n09PROCESO FINALIZADO\r\n\r\n"
                + "PAPAS CON CHORIZO\r\n01TODO BIEN\r\n05ESTERILIZANDO\r\n", texto(main, R.id.tvMensajes));
    }

    @Test
    public void sinRecetaEmpezadaSoloMuestra() throws Exception {
        MainActivity main = iniciar();
        main.findViewById(R.id.btn2).performClick();
        // With no recipe started the button only shows its message, and no request may arrive
        // during the 300 ms wait.
        assertEquals("08ENFRIANDO\r\n", texto(main, R.id.tvMensajes));
        assertTrue(guardadas(0).isEmpty());
    }

    @Test
    public void losDatosDelDispositivoSeMuestranYGuardanUnaVez() throws Exception {
        MainActivity main = iniciar();
        // Uses the UUIDs the service looks for, so discovery finds the characteristic and enables
        // its notifications.
        BluetoothGattService mldp = new BluetoothGattService(
                UUID.fromString("00035b03-58e6-07dd-021a-08123a000300"), BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic datos = new BluetoothGattCharacteristic(
                UUID.fromString("00035b03-58e6-07dd-021a-08123a000301"), BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0);
        datos.addDescriptor(new BluetoothGattDescriptor(
                UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"), BluetoothGattDescriptor.PERMISSION_WRITE));
        mldp.addCharacteristic(datos);
        BluetoothGatt gatt = conectar(main);
        shadowOf(gatt).addDiscoverableService(mldp);
        shadowOf(gatt).allowCharacteristicNotification(datos);
        gatt.connect();
        idle();
        // Proves the descriptor received ENABLE_NOTIFICATION_VALUE.
        assertArrayEquals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE, shadowOf(gatt).getLatestWrittenBytes());

        // El & termina el proceso: la receta siguiente empieza de nuevo
        for (char c : "#PAPAS CON CHORIZO!@01TODO BIEN!&#ARROZ!".toCharArray()) {
            // One character per notification, just as the service rebroadcasts each one
            // separately.
            datos.setValue(String.valueOf(c));
            shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, datos, datos.getValue());
        }
        List<String> peticiones = guardadas(3);
        // # starts a recipe and @ an instruction, each ended by !, and a lone & ends the process
        // and appears as a toast, giving three requests: PAPAS CON CHORIZO, its 01 instruction,
        // then ARROZ.
        assertEquals("#PAPAS CON CHORIZO!\r\n@01TODO BIEN!\r\n&\r\n#ARROZ!\r\n", texto(main, R.id.tvMensajes));
        String receta = peticiones.get(0);
        assertEquals(Arrays.asList(receta, receta + "&instruccion=01TODO BIEN"), peticiones.subList(0, 2));
        assertTrue(receta, receta.startsWith("receta=PAPAS CON CHORIZO_"));
        assertTrue(peticiones.get(2), peticiones.get(2).startsWith("receta=ARROZ_"));
        assertEquals("&", ShadowToast.getTextOfLatestToast());
    }
}
