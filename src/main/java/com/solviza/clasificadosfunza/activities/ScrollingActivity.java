/*
 * Home screen that lists listings by category. Choosing a spinner entry takes the code at that
 * position in the codigos_categoria array and fetches that list through ServerQueries off the UI
 * thread. The callback records the code, fills the ListView with "TITLE - price" rows and, for
 * categories, sets ServerQueries.currentCategory. Tapping a row opens FichaAviso with an "origen"
 * and a position, which the detail screens use to find the same Aviso in ServerQueries' shared
 * static lists. The static baseUrl is read by the other classes here and repointed by the tests.
 */
package com.solviza.clasificadosfunza.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Spinner;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.solviza.clasificadosfunza.R;
import com.solviza.clasificadosfunza.listings.Aviso;
import com.solviza.clasificadosfunza.listings.ServerQueries;

import java.util.ArrayList;

public class ScrollingActivity extends Activity {

    public static final String TAG = "ClasificadosFunza";
    // Raíz del servidor: las consultas y las imágenes cuelgan de ella
    public static String baseUrl = "http://ads.example/";
    /**
     * When true, onResume clears it and reloads the latest list.
     */
    public static boolean fue_publicado = false;
    public static boolean loggedIn = false;
    Spinner categorySpinner;
    ListView listingsView;
    String[] categoryCodes;
    /**
     * Code of the list on screen. It changes only after a fetch for that code has finished, so
     * verAviso numbers rows against the list actually displayed.
     */
    String shownCode = "ultimos";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.home);
        // ImageLoader.getInstance() is used by FotoAviso and ServerQueries to load images, so it
        // is initialised here on the home screen.
        ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(getApplicationContext()));

        // Spinner position n loads categoryCodes[n]. Nothing is loaded directly in onCreate: the
        // spinner's selection callback for its first entry triggers the initial load.
        categoryCodes = getResources().getStringArray(R.array.codigos_categoria);
        listingsView = (ListView) findViewById(R.id.lvAvisos);
        listingsView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                verAviso(position);
            }
        });
        categorySpinner = (Spinner) findViewById(R.id.spCategoriasHome);
        categorySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                loadListings(categoryCodes[position]);
            }

            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Tras publicar, vuelve a los últimos avisos para mostrar el nuevo
        if (fue_publicado) {
            // Cleared first, so a later resume does not reload again.
            fue_publicado = false;
            // Puts the spinner back on its first entry, in step with the latest list loaded next.
            categorySpinner.setSelection(0);
            loadListings("ultimos");
        }
    }

    // Carga los avisos de un código y los muestra en la lista
    void loadListings(final String code) {
        ServerQueries serverQueries = ServerQueries.getInstance();
        serverQueries.setContext(getBaseContext());
        serverQueries.setActivity(this);
        serverQueries.fetchListings(code, new Runnable() {
            public void run() {
                // Runs on the UI thread only after the data has arrived, so a tap before then
                // still uses the previous list's numbering.
                shownCode = code;
                if (!code.equals("ultimos")) {
                    // Loading the latest list leaves currentCategory naming the last category
                    // viewed, which is the list FotoAviso reads for "categoria" taps.
                    ServerQueries.currentCategory = code;
                }
                ArrayList<String> rows = new ArrayList<String>();
                for (Aviso aviso : ServerQueries.listFor(code)) {
                    // A title "Moto usada" priced "3500000" gives the row "MOTO USADA - 3500000".
                    // Rows are added in list order, so row index equals list index.
                    rows.add(aviso.title.toUpperCase() + " - " + aviso.price);
                }
                listingsView.setAdapter(new ArrayAdapter<String>(ScrollingActivity.this,
                        android.R.layout.simple_list_item_1, rows));
            }
        });
    }

    void verAviso(int position) {
        Intent intent = new Intent(this, FichaAviso.class);
        if (shownCode.equals("ultimos")) {
            // FichaAviso lee la lista de últimos desde la posición uno
            intent.putExtra("origen", "ultimos");
            // The latest list is sent one-based: the fifth row, position 4, goes out as 5, and the
            // reading screen subtracts one.
            intent.putExtra("position", position + 1);
        } else {
            intent.putExtra("origen", "categoria");
            // Category lists are sent zero-based, unchanged.
            intent.putExtra("position", position);
        }
        startActivity(intent);
    }

    public void nuevoAviso(View view) {
        startActivity(new Intent(this, FichaNuevoAviso.class));
    }
}
