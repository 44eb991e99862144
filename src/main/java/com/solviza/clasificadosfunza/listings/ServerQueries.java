/*
 * Fetches listings from the server's consultasAvisos.php endpoint and keeps them in static lists,
 * one per code, which the screens index by row position. fetchListings and fetchListing each run
 * an HTTP GET on a new thread and parse the JSON array, skipping element zero, into Aviso objects.
 * They then hand the results back through the stored activity's runOnUiThread. setActivity must be
 * called before either fetch, because each fetch captures the activity at call time and posts to
 * it. Network and JSON failures are only logged and yield empty or partial lists.
 */
package com.solviza.clasificadosfunza.listings;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.solviza.clasificadosfunza.R;
import com.solviza.clasificadosfunza.activities.FichaAviso;
import com.solviza.clasificadosfunza.activities.ScrollingActivity;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

public class ServerQueries {

    /**
     * Index 0 is the home screen's first row, which FotoAviso reaches as position 1 minus one.
     */
    public static ArrayList<Aviso> latestListings = new ArrayList<Aviso>();
    /**
     * Holds the list for every code that listFor does not match, including "0".
     */
    public static ArrayList<Aviso> allListings = new ArrayList<Aviso>();
    public static ArrayList<Aviso> listingsCategory1 = new ArrayList<Aviso>();
    public static ArrayList<Aviso> listingsCategory2 = new ArrayList<Aviso>();
    public static ArrayList<Aviso> listingsCategory4 = new ArrayList<Aviso>();
    public static ArrayList<Aviso> listingsCategory5 = new ArrayList<Aviso>();
    public static ArrayList<Aviso> listingsCategory8 = new ArrayList<Aviso>();
    /**
     * Last category code loaded on the home screen. It stays "0" until one is loaded, and
     * listFor("0") gives allListings.
     */
    public static String currentCategory = "0";
    /**
     * Created lazily by getInstance without locking; the shown callers run on the UI thread.
     */
    private static ServerQueries instance;
    Context context;
    /**
     * Target for posted results. Each fetch copies it when called, so a later setActivity does not
     * redirect a fetch already running.
     */
    Activity activity;

    public static ServerQueries getInstance() {
        if (instance == null) {
            instance = new ServerQueries();
        }
        return instance;
    }

    public void setContext(Context context) {
        this.context = context;
    }

    public void setActivity(Activity activity) {
        this.activity = activity;
    }

    // La lista de avisos de un código: "ultimos", una categoría o "0" para todas
    public static ArrayList<Aviso> listFor(String code) {
        // Codes other than the six cases, e.g. "0" or "3", share allListings, so loading one
        // replaces the other's contents.
        switch (code) {
            case "ultimos":
                return latestListings;
            case "1":
                return listingsCategory1;
            case "2":
                return listingsCategory2;
            case "4":
                return listingsCategory4;
            case "5":
                return listingsCategory5;
            case "8":
                return listingsCategory8;
            default:
                return allListings;
        }
    }

    // Consulta los avisos de un código fuera del hilo de la interfaz; luego llena su lista y avisa
    public void fetchListings(final String code, final Runnable whenLoaded) {
        // Captured now, so the callback reaches the activity that asked even if setActivity is
        // called again meanwhile.
        final Activity target = activity;
        new Thread(new Runnable() {
            public void run() {
                // "ultimos" gives "consulta=ultimos", and code "2" gives
                // "consulta=categoria&categoria=2".
                String query = code.equals("ultimos") ? "consulta=ultimos" : "consulta=categoria&categoria=" + code;
                // Network and parsing run on this worker thread. A failed request returns "",
                // which parses to an empty list.
                final ArrayList<Aviso> avisos = parseListings(httpGet(query));
                target.runOnUiThread(new Runnable() {
                    public void run() {
                        // The shared list is replaced only on the UI thread, just before the
                        // callback, so UI-thread readers never see it mid-change. On failure the
                        // old contents are still cleared, leaving the list empty.
                        listFor(code).clear();
                        listFor(code).addAll(avisos);
                        whenLoaded.run();
                    }
                });
            }
        }).start();
    }

    // Consulta un aviso con sus fotos y muestra las miniaturas en la ficha
    public void fetchListing(final String id) {
        final Activity target = activity;
        new Thread(new Runnable() {
            public void run() {
                // The single-listing answer has the same shape as the list answers, with the
                // listing at element one.
                ArrayList<Aviso> avisos = parseListings(httpGet("consulta=aviso&id=" + id));
                // With no listing (failed request, bad JSON or unknown id), sharedAviso and the
                // thumbnails are left as they were.
                if (avisos.isEmpty()) {
                    return;
                }
                // Written from this worker thread, before the thumbnail update is posted.
                FichaAviso.sharedAviso = avisos.get(0);
                final ArrayList<Foto> photos = avisos.get(0).photos;
                // Photos are downloaded one after another here, off the UI thread, into an array
                // sized to the photo count.
                final Bitmap[] thumbnails = new Bitmap[photos.size()];
                for (int i = 0; i < thumbnails.length; i++) {
                    Foto foto = photos.get(i);
                    thumbnails[i] = ImageLoader.getInstance().loadImageSync(ScrollingActivity.baseUrl + foto.folder + foto.name + "." + foto.extension);
                }
                target.runOnUiThread(new Runnable() {
                    public void run() {
                        // There are five slots. With two photos, slots 1 and 2 show them and slots
                        // 3 to 5 are hidden; photos beyond the fifth are downloaded but not shown.
                        int[] ids = {R.id.foto01, R.id.foto02, R.id.foto03, R.id.foto04, R.id.foto05};
                        for (int i = 0; i < ids.length; i++) {
                            ImageView thumbnail = (ImageView) target.findViewById(ids[i]);
                            if (i < thumbnails.length) {
                                thumbnail.setImageBitmap(thumbnails[i]);
                                thumbnail.setVisibility(View.VISIBLE);
                            } else {
                                thumbnail.setVisibility(View.GONE);
                            }
                        }
                    }
                });
            }
        }).start();
    }

    // Arma los avisos a partir del resultado de la consulta
    static ArrayList<Aviso> parseListings(String response) {
        ArrayList<Aviso> avisos = new ArrayList<Aviso>();
        try {
            // The response must be a JSON array. Anything else, including "" from a failed
            // request, throws JSONException and yields an empty list.
            JSONArray lista = new JSONArray(response);
            // El elemento con indice cero contiene el mensaje de respuesta
            for (int i = 1; i < lista.length(); i++) {
                // Every key read here is required. A missing key throws and ends the loop,
                // returning only the listings parsed before it.
                JSONObject item = lista.getJSONObject(i);
                Aviso aviso = new Aviso();
                aviso.id = item.getString("id");
                aviso.title = item.getString("titulo");
                aviso.description = item.getString("descripcion");
                aviso.date = item.getString("fecha");
                aviso.price = item.getString("precio");
                aviso.phone = item.getString("telefono");
                aviso.folder = item.getString("carpeta");
                aviso.imageName = item.getString("imagen");
                aviso.imageExtension = item.getString("extension");
                // Each photo entry uses the same carpeta, imagen and extension keys as the
                // listing's main image.
                JSONArray fotos = item.getJSONArray("fotos");
                for (int j = 0; j < fotos.length(); j++) {
                    Foto foto = new Foto();
                    foto.folder = fotos.getJSONObject(j).getString("carpeta");
                    foto.name = fotos.getJSONObject(j).getString("imagen");
                    foto.extension = fotos.getJSONObject(j).getString("extension");
                    aviso.photos.add(foto);
                }
                avisos.add(aviso);
            }
        } catch (JSONException e) {
            Log.d(ScrollingActivity.TAG, "Error en los avisos : " + e.getMessage());
        }
        return avisos;
    }

    String httpGet(String query) {
        String response = "";
        HttpURLConnection connection = null;
        try {
            // The query is appended after "?" as given, without URL encoding of its values.
            connection = (HttpURLConnection) new URL(ScrollingActivity.baseUrl + "movil/home/server/consultasAvisos.php?" + query).openConnection();
            // Lines are joined without separators. This leaves a JSON document's meaning intact,
            // since its strings cannot hold raw line breaks.
            BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"));
            String line;
            while ((line = reader.readLine()) != null) {
                response += line;
            }
            reader.close();
        } catch (IOException e) {
            Log.d(ScrollingActivity.TAG, "GET.Exception = " + e.getLocalizedMessage());
        } finally {
            if (connection != null) {
                // Runs on success and failure alike.
                connection.disconnect();
            }
        }
        return response;
    }
}
