/*
 * Shows a listing's main image full screen. It finds the listing the detail screen showed from the
 * "position" and "origen" extras. It then loads the image synchronously in onCreate, from the
 * server root plus the listing's folder, name and extension.
 */
package com.solviza.clasificadosfunza.activities;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.solviza.clasificadosfunza.R;
import com.solviza.clasificadosfunza.listings.Aviso;
import com.solviza.clasificadosfunza.listings.ServerQueries;

public class FotoAviso extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.foto_aviso);

        // Halla el mismo aviso que FichaAviso a partir de "position" y "origen"
        Bundle extras = getIntent().getExtras();
        int position = extras.getInt("position");
        Aviso aviso;
        if (extras.getString("origen").equals("ultimos")) {
            // Positions in the latest list arrive one-based, so position 5 reads index 4.
            aviso = ServerQueries.latestListings.get(position - 1);
        } else {
            // Category positions are zero-based and refer to the category last loaded on the home
            // screen.
            aviso = ServerQueries.listFor(ServerQueries.currentCategory).get(position);
        }
        String imageUrl = ScrollingActivity.baseUrl + aviso.folder + aviso.imageName + "." + aviso.imageExtension;
        ImageView foto = (ImageView) findViewById(R.id.ivFotoAviso);
        foto.setImageBitmap(ImageLoader.getInstance().loadImageSync(imageUrl));
    }

    public void regresar(View view) {
        finish();
    }
}
