/*
Sustituto del servidor web de la esterilizadora: atiende esterilizadora/guardarProceso.php como el
servidor real, que no forma parte de este proyecto. Guarda en memoria un proceso por cada receta nueva
y una fila de instrucción bajo su receta por cada instruccion; imprime cada fila y la devuelve.
Uso: java stubs/GuardarProceso.java [puerto]   (8080 si no se indica), escucha en 127.0.0.1.
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class GuardarProceso {

    private static final Map<String, Integer> procesos = new LinkedHashMap<>();
    private static final List<String> instrucciones = new ArrayList<>();

    public static void main(String[] args) throws IOException {
        int puerto = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        HttpServer servidor = HttpServer.create(new InetSocketAddress("127.0.0.1", puerto), 0);
        servidor.createContext("/esterilizadora/guardarProceso.php", GuardarProceso::guardar);
        servidor.start();
        System.out.println("guardarProceso.php en 127.0.0.1:" + puerto);
    }

    private static synchronized void guardar(HttpExchange exchange) throws IOException {
        Map<String, String> parametros = new HashMap<>();
        String query = exchange.getRequestURI().getRawQuery();
        for (String par : query == null ? new String[0] : query.split("&")) {
            String[] kv = par.split("=", 2);
            parametros.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8),
                    kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
        }
        String receta = parametros.get("receta");
        String instruccion = parametros.get("instruccion");
        String fila;
        int codigo = 200;
        if (receta == null) {
            codigo = 400;
            fila = "falta receta";
        } else {
            Integer proceso = procesos.get(receta);
            if (proceso == null) {
                proceso = procesos.size() + 1;
                procesos.put(receta, proceso);
                System.out.println("proceso " + proceso + ": " + receta);
            }
            fila = "proceso " + proceso + ": " + receta;
            if (instruccion != null) {
                instrucciones.add(instruccion);
                fila = "instruccion " + instrucciones.size() + " del proceso " + proceso + ": " + instruccion;
                System.out.println(fila);
            }
        }
        byte[] respuesta = fila.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(codigo, respuesta.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(respuesta);
        }
    }
}
