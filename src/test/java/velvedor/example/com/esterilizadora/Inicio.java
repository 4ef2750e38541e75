/*
 * Launches MainActivity as the launcher would, draws its whole window into a bitmap saved as
 * target/pantalla.png, and prints the status text. prepararTelefono is also used by
 * MainActivityTest. It turns the shadow adapter on and registers the service's binder, so
 * MainActivity's bindService for MldpBluetoothService connects to a live instance.
 */
package velvedor.example.com.esterilizadora;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/*
Arranca la app como el lanzador, con Robolectric de Android: Bluetooth encendido, el servicio listo para
enlazarse y MainActivity en primer plano. Guarda la pantalla en target/pantalla.png e imprime el estado.
No lleva el nombre de una prueba: se ejecuta con -Dtest=Inicio (README).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Inicio {

    // La parte del teléfono: Bluetooth encendido y el servicio disponible para bindService
    static void prepararTelefono() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        // setupService runs the service's onCreate, so its adapter is set before anything binds;
        // onBind(null) just returns the LocalBinder.
        MldpBluetoothService servicio = Robolectric.setupService(MldpBluetoothService.class);
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, MldpBluetoothService.class), servicio.onBind(null));
    }

    @Test
    public void iniciar() throws Exception {
        prepararTelefono();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();

        View pantalla = main.getWindow().getDecorView();
        // Uses the decor view's size after setup; createBitmap throws if either the width or the
        // height is zero.
        Bitmap bitmap = Bitmap.createBitmap(pantalla.getWidth(), pantalla.getHeight(), Bitmap.Config.ARGB_8888);
        pantalla.draw(new Canvas(bitmap));
        // FileOutputStream does not create directories, so target must already exist.
        try (FileOutputStream out = new FileOutputStream("target/pantalla.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println(((TextView) main.findViewById(R.id.tvConection)).getText());
    }
}
