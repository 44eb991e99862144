/*
 * Robolectric tests of the new-listing form FichaNuevoAviso, opened from the home screen's button
 * against the stub server. They cover loading categories, failing to load them or having no
 * network, the field checks in order, and picking a photo through a stub gallery provider. They
 * also cover publishing and then seeing the ad on the home screen, refused and failed
 * publications, and logging out. The stub server starts with five ads, so a count still at five
 * shows nothing was published.
 */
package com.solviza.clasificadosfunza.activities;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;

import com.solviza.clasificadosfunza.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.net.URL;

import server.ConsultasAvisosServer;

@RunWith(RobolectricTestRunner.class)
public class FichaNuevoAvisoTest extends ServerTest {

    /**
     * The image the gallery returns as picked, 90 pixels wide as previewsPickedPhoto checks.
     */
    static final File PICKED = new File("stubs/server/casa2.png");

    // The gallery: answers the picked image's path in MediaStore's DATA column, or in no such column for "sinruta"
    public static class Gallery extends ContentProvider {
        /**
         * Last cursor returned, kept so a test can check the form closed it.
         */
        static MatrixCursor given;
        public boolean onCreate() { return true; }
        public Cursor query(Uri uri, String[] columns, String selection, String[] args, String order) {
            // A "sinruta" URI gets only an "_id" column, so the form finds no DATA column to read
            // a path from.
            given = new MatrixCursor(new String[] {uri.getLastPathSegment().equals("sinruta") ? "_id" : MediaStore.Images.Media.DATA});
            // The row carries the path under whichever column name was chosen.
            given.addRow(new Object[] {PICKED.getAbsolutePath()});
            return given;
        }
        public String getType(Uri uri) { return "image/png"; }
        public Uri insert(Uri uri, ContentValues values) { return null; }
        public int delete(Uri uri, String selection, String[] args) { return 0; }
        public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    // Opens the form from the home's button and waits for its categories
    FichaNuevoAviso openForm(ScrollingActivity home) throws InterruptedException {
        // The button's view argument is not needed, so null is passed; the started intent builds
        // the form.
        home.nuevoAviso(null);
        FichaNuevoAviso form = Robolectric.buildActivity(FichaNuevoAviso.class, shadowOf(home).getNextStartedActivity()).setup().get();
        // Stops when categories arrive or when the form finishes on failure, so tests of both
        // paths share this helper.
        waitUntil(() -> form.categories.size() > 0 || form.isFinishing());
        return form;
    }

    static void fill(FichaNuevoAviso form, int id, String text) {
        ((EditText) form.findViewById(id)).setText(text);
    }

    static void pickPhoto(FichaNuevoAviso form, String id) {
        // Registers Gallery under authority "media", MediaStore's authority, so the form's gallery
        // queries reach it.
        Robolectric.setupContentProvider(Gallery.class, "media");
        form.seleccionaImagen(null);
        Intent pick = shadowOf(form).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        // Answers as the gallery would: the pick URI plus an id, e.g. "7" or "sinruta".
        shadowOf(form).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.withAppendedPath(pick.getData(), id)));
    }

    @Test
    public void loadsCategoriesFromServer() throws Exception {
        FichaNuevoAviso form = openForm(home());
        Spinner spinner = form.findViewById(R.id.spCategorias);
        // Five categories arrive, with the second labelled "VEHÍCULOS - Carros y motos".
        assertEquals(5, spinner.getCount());
        assertEquals("VEHÍCULOS - Carros y motos", spinner.getItemAtPosition(1).toString());
    }

    @Test
    public void reportsCategoryFailures() throws Exception {
        ScrollingActivity home = home();
        // Changed after the home screen has loaded, so only the form's category request hits a
        // path with nothing. The form should then finish with lbErrorCategorias.
        ScrollingActivity.baseUrl = server.url() + "nada/";
        FichaNuevoAviso form = openForm(home);
        assertTrue(form.isFinishing());
        assertEquals(form.getString(R.string.lbErrorCategorias), ShadowToast.getTextOfLatestToast());

        // With no active network the form should toast lbNoInternetConnection, checked by waiting
        // on the toast.
        shadowOf((ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        home.nuevoAviso(null);
        Robolectric.buildActivity(FichaNuevoAviso.class, shadowOf(home).getNextStartedActivity()).setup();
        waitUntil(() -> home.getString(R.string.lbNoInternetConnection).equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void validatesEachFieldBeforeSending() throws Exception {
        FichaNuevoAviso form = openForm(home());
        // Each row pairs a field with the message expected while it is too short or empty. Fixing
        // one field per step exposes the next field's message.
        int[][] steps = {
            {R.id.etTituloAviso, R.string.lbTituloMuyCorto},
            {R.id.etDescripcionAviso, R.string.lbDescripcionMuyCorta},
            {R.id.etValorAviso, R.string.lbPrecioEsVacio},
            {R.id.etTelefonoAviso, R.string.lbTelefonoEsVacio},
        };
        // Titles and descriptions of two characters are refused; empty price and phone are
        // refused.
        String[] tooShort = {"ab", "ab", "", ""};
        // Three characters pass for title and description, and any one character passes for price
        // and phone.
        String[] valid = {"abc", "abc", "1", "3"};
        for (int i = 0; i < steps.length; i++) {
            fill(form, steps[i][0], tooShort[i]);
            form.publicarAviso(null);
            assertEquals(form.getString(steps[i][1]), ShadowToast.getTextOfLatestToast());
            fill(form, steps[i][0], valid[i]);
        }
        // Every publish attempt above had an invalid field, so the server still holds only its
        // five seeded ads.
        assertEquals(5, server.ads.size());
    }

    @Test
    public void previewsPickedPhoto() throws Exception {
        FichaNuevoAviso form = openForm(home());
        // The DATA-less answer comes first; the form must still close that cursor.
        pickPhoto(form, "sinruta");
        assertTrue(Gallery.given.isClosed());
        pickPhoto(form, "7");
        ImageView preview = form.findViewById(R.id.imagen01);
        assertEquals(View.VISIBLE, preview.getVisibility());
        // The preview shows the picked 90-wide image.
        assertEquals(90, ((BitmapDrawable) preview.getDrawable()).getBitmap().getWidth());
    }

    @Test
    public void publishesAdWithPhotoThatHomeThenShows() throws Exception {
        // The stored email becomes the ad's contact, because the contact field is left empty.
        prefs().edit().putString("usuario_email", "ana@ejemplo.co").apply();
        ScrollingActivity home = home();
        FichaNuevoAviso form = openForm(home);
        ((Spinner) form.findViewById(R.id.spCategorias)).setSelection(3);
        fill(form, R.id.etTituloAviso, "Clases de guitarra");
        fill(form, R.id.etDescripcionAviso, "Para niños y adultos");
        fill(form, R.id.etValorAviso, "40000");
        fill(form, R.id.etTelefonoAviso, "3150001122");
        fill(form, R.id.etContactoAviso, "");
        pickPhoto(form, "7");
        form.publicarAviso(null);
        waitUntil(form::isFinishing);
        assertEquals(form.getString(R.string.lbAvisoPublicadoOk), ShadowToast.getTextOfLatestToast());

        // Index 5 is the sixth ad, the first one added after the five seeded.
        ConsultasAvisosServer.Ad ad = server.ads.get(5);
        assertEquals("5", ad.catId());
        assertEquals("Para niños y adultos", ad.description());
        assertEquals("ana@ejemplo.co", ad.contact());
        // The server's stored photo must have exactly the picked file's bytes.
        assertArrayEquals(Files.readAllBytes(PICKED.toPath()), new URL(server.url() + "fotos/" + ad.photos().get(0)).openStream().readAllBytes());

        // Pausing and resuming runs onResume, which sees fue_publicado, clears it and reloads the
        // latest list with the new ad at row 0.
        homeController.pause().resume();
        ListView list = home.findViewById(R.id.lvAvisos);
        waitUntil(() -> list.getItemAtPosition(0).equals("CLASES DE GUITARRA - 40000"));
        assertFalse(ScrollingActivity.fue_publicado);
        // Row 0 of the latest list opens the new ad, whose photo is the 90-wide picked image.
        FichaAviso ficha = Robolectric.buildActivity(FichaAviso.class, tapListing(home, 0, 0)).setup().get();
        assertTrue(FichaAvisoTest.shows(ficha, 90));
    }

    @Test
    public void showsRefusalFailedAndEmptyAnswers() throws Exception {
        FichaNuevoAviso form = openForm(home());
        fill(form, R.id.etTituloAviso, "Sin categoría");
        fill(form, R.id.etDescripcionAviso, "Una categoría que el servidor no tiene");
        fill(form, R.id.etValorAviso, "1");
        fill(form, R.id.etTelefonoAviso, "3");
        // Category id 3 is refused by the stub server, and its own message is shown while the form
        // stays open.
        form.categories.get(0).id = 3;
        form.publicarAviso(null);
        waitUntil(() -> "La categoría no existe".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(form.isFinishing());

        // The trailing "?" turns the form's endpoint path into a query string, so the request
        // misses and yields lbErrorPublicando.
        form.baseUrl = server.url() + "nada?";
        form.publicarAviso(null);
        waitUntil(() -> form.getString(R.string.lbErrorPublicando).equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(form.isFinishing());

        // The expected text equals the previous toast, so the reset ensures the wait matches only
        // this third attempt's toast.
        ShadowToast.reset();
        // With the server stopped the connection itself fails.
        server.stop();
        form.publicarAviso(null);
        waitUntil(() -> form.getString(R.string.lbErrorPublicando).equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(form.isFinishing());
        // None of the three attempts added an ad.
        assertEquals(5, server.ads.size());
    }

    @Test
    public void logsOut() throws Exception {
        prefs().edit().putString("usuario_email", "ana@ejemplo.co").apply();
        ScrollingActivity.loggedIn = true;
        FichaNuevoAviso form = openForm(home());
        // Logging out should clear the stored email to "", reset loggedIn and close the form.
        form.cerrarSesion(null);
        assertEquals("", prefs().getString("usuario_email", null));
        assertFalse(ScrollingActivity.loggedIn);
        assertTrue(form.isFinishing());
    }

    /**
     * Private preferences file "clasfunza", whose usuario_email these tests set and check.
     */
    static SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("clasfunza", Context.MODE_PRIVATE);
    }
}
