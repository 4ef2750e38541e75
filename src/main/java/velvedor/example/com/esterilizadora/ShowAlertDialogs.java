/*
 * Shows one confirmation dialog at a time for the owning activity. Each public method supplies a
 * title, a message and a positive-button label, and passes its Runnable to show. show first closes
 * any dialog still open, then keeps the new one in dialog. The positive button runs the action,
 * Cancelar only closes the dialog, and dismiss lets the caller close whatever is on screen.
 */
package velvedor.example.com.esterilizadora;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

/*
Diálogos que muestra MainActivity; el botón positivo de cada uno ejecuta la acción que recibe.
 */
public class ShowAlertDialogs {

    private final Activity activity;
    /**
     * The last dialog shown, which may already be closed; dismiss checks isShowing before closing
     * it.
     */
    private AlertDialog dialog;

    public ShowAlertDialogs(Activity activity) {
        this.activity = activity;
    }

    public void showExitMenuDialog(Runnable accion) {
        show("Salir", "¿Desea salir de la aplicación?", "Salir", accion);
    }

    public void showAutoConnectDialog(Runnable accion) {
        show("Conexión automática", "Conectando con el último dispositivo...", "Buscar otro", accion);
    }

    public void showFailedToConnectDialog(Runnable accion) {
        show("Error de conexión", "No se pudo conectar con el dispositivo.", "Buscar", accion);
    }

    public void showLostConnectionDialog(Runnable accion) {
        show("Se perdió la conexión", "El dispositivo se desconectó.", "Buscar", accion);
    }

    // Cierra el diálogo que se está mostrando, si hay alguno
    public void dismiss() {
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
    }

    /**
     * accion is run without a null check when the positive button is pressed.
     */
    private void show(String titulo, String mensaje, String boton, final Runnable accion) {
        dismiss();
        dialog = new AlertDialog.Builder(activity)
                .setTitle(titulo)
                .setMessage(mensaje)
                .setPositiveButton(boton, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {
                        accion.run();
                    }
                })
                .setNegativeButton("Cancelar", null)
                .show();
    }
}
