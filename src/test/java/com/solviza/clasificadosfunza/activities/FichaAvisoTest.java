/*
 * Robolectric tests of the detail screen FichaAviso and the full-image screen FotoAviso, run
 * against the stub server that ServerTest starts. Each test reaches a listing as a user would: it
 * loads the home screen, moves the spinner, taps a row, then builds FichaAviso from the intent the
 * home screen started. Images are identified by bitmap width: the main house image is 120 wide,
 * its second photo 90, and the server's placeholder 64. The waits are needed because lists and
 * thumbnails come from worker threads and are posted to the main looper.
 */
package com.solviza.clasificadosfunza.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.view.View;
import android.widget.ImageSwitcher;
import android.widget.ImageView;
import android.widget.TextView;

import com.solviza.clasificadosfunza.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FichaAvisoTest extends ServerTest {

    /**
     * Text of the TextView with that id in the given screen.
     */
    static String text(FichaAviso ficha, int id) {
        return ((TextView) ficha.findViewById(id)).getText().toString();
    }

    // Whether the switcher holds a photo of that width (Robolectric's switcher doesn't say which child shows)
    static boolean shows(FichaAviso ficha, int width) {
        ImageSwitcher switcher = ficha.findViewById(R.id.imageSwitcher1);
        for (int i = 0; i < switcher.getChildCount(); i++) {
            BitmapDrawable drawable = (BitmapDrawable) ((ImageView) switcher.getChildAt(i)).getDrawable();
            if (drawable != null && drawable.getBitmap().getWidth() == width) {
                return true;
            }
        }
        return false;
    }

    // Opens the house for rent (two photos, the oldest, last of the latest) and waits for its thumbnails
    FichaAviso openHouse() throws InterruptedException {
        // Spinner position 0 is the latest list; row 4 is its fifth row, sent as position 5.
        FichaAviso ficha = Robolectric.buildActivity(FichaAviso.class, tapListing(home(), 0, 4)).setup().get();
        // Waits for fetchListing's UI callback, which hides slot three because the house has two
        // photos.
        waitUntil(() -> ficha.findViewById(R.id.foto03).getVisibility() == View.GONE);
        return ficha;
    }

    @Test
    public void showsListingFromLatestAndFromEachCategory() throws Exception {
        FichaAviso ficha = Robolectric.buildActivity(FichaAviso.class, tapListing(home(), 0, 4)).setup().get();
        assertEquals("CASA EN ARRIENDO", text(ficha, R.id.tvTituloAviso));
        assertEquals("Casa de tres habitaciones cerca al parque", text(ficha, R.id.tvDescripcionAviso));
        assertEquals("2026-12-01", text(ficha, R.id.tvFechaAviso));
        assertEquals("1200000", text(ficha, R.id.tvPrecioAviso));
        assertEquals("3101234567", text(ficha, R.id.tvTelefonoAviso));
        // The main image of the house is the 120-wide one.
        assertTrue(shows(ficha, 120));

        // A fresh home screen walks spinner positions 1 to 6, tapping the first row of each list.
        ScrollingActivity home = home();
        // Entry n is the first title for spinner position n+1; positions 1 and 6 both start with
        // the bicycle.
        String[] titles = {"BICICLETA DE RUTA", "CASA EN ARRIENDO", "MOTO USADA", "SE BUSCA PANADERO",
                "PLOMERÍA A DOMICILIO", "BICICLETA DE RUTA"};
        for (int spinnerPosition = 1; spinnerPosition <= 6; spinnerPosition++) {
            Intent intent = tapListing(home, spinnerPosition, 0);
            ficha = Robolectric.buildActivity(FichaAviso.class, intent).setup().get();
            // The loop leaves ficha at spinner position 6, which the placeholder check below
            // reads.
            assertEquals(titles[spinnerPosition - 1], text(ficha, R.id.tvTituloAviso));
        }
        // A listing without photos shows the server's placeholder
        assertTrue(shows(ficha, 64));
    }

    @Test
    public void showsTwoThumbnailsAndSwitchesToTheTappedPhoto() throws Exception {
        FichaAviso ficha = openHouse();
        assertEquals(View.VISIBLE, ficha.findViewById(R.id.foto01).getVisibility());
        assertEquals(View.VISIBLE, ficha.findViewById(R.id.foto02).getVisibility());
        // Two photos fill slots 1 and 2; slots 4 and 5 stay hidden.
        assertEquals(View.GONE, ficha.findViewById(R.id.foto04).getVisibility());
        assertEquals(View.GONE, ficha.findViewById(R.id.foto05).getVisibility());
        // The second thumbnail holds the 90-wide photo, so the switcher should then hold it.
        ficha.findViewById(R.id.foto02).performClick();
        assertTrue(shows(ficha, 90));
    }

    @Test
    public void tappingThePhotoEnlargesIt() throws Exception {
        FichaAviso ficha = openHouse();
        // Tapping the large photo should start FotoAviso.
        ficha.findViewById(R.id.imageSwitcher1).performClick();
        Intent enlarge = shadowOf(ficha).getNextStartedActivity();
        assertEquals(FotoAviso.class.getName(), enlarge.getComponent().getClassName());

        // FotoAviso resolves the same listing from the same extras, so it shows the 120 by 90 main
        // image.
        FotoAviso foto = Robolectric.buildActivity(FotoAviso.class, enlarge).setup().get();
        Bitmap shown = ((BitmapDrawable) ((ImageView) foto.findViewById(R.id.ivFotoAviso)).getDrawable()).getBitmap();
        assertEquals(120, shown.getWidth());
        assertEquals(90, shown.getHeight());
    }

    @Test
    public void sharesImageAndText() throws Exception {
        FichaAviso ficha = openHouse();
        // The share handler ignores its view argument here, so null is passed.
        ficha.compartir(null);

        Intent chooser = shadowOf(ficha).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("image/*", send.getType());
        // A heading line, then title, description, date, price and phone, each followed by a
        // newline.
        assertEquals("Clasificados Funza\nCASA EN ARRIENDO\nCasa de tres habitaciones cerca al parque\n"
                + "2026-12-01\n1200000\n3101234567\n", send.getStringExtra(Intent.EXTRA_TEXT));
        Uri image = send.getParcelableExtra(Intent.EXTRA_STREAM);
        // The shared image is a file written under the external cache dir, and decoding it gives
        // the 120-wide main image.
        assertTrue(image.getPath().startsWith(ficha.getExternalCacheDir().getPath()));
        assertEquals(120, BitmapFactory.decodeFile(image.getPath()).getWidth());
    }

    @Test
    public void backButtonsCloseTheirScreens() throws Exception {
        FichaAviso ficha = openHouse();
        // The back handlers take a view they do not need, so null is passed.
        ficha.regresar(null);
        assertTrue(ficha.isFinishing());

        ficha = openHouse();
        // ampliarFoto starts FotoAviso just as tapping the large photo does.
        ficha.ampliarFoto(null);
        FotoAviso foto = Robolectric.buildActivity(FotoAviso.class, shadowOf(ficha).getNextStartedActivity()).setup().get();
        foto.regresar(null);
        assertTrue(foto.isFinishing());
    }
}
