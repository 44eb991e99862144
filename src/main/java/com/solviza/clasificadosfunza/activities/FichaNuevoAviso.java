/*
 * Lets a signed-in user fill in and publish a classified ad, with an optional gallery photo, to a
 * PHP endpoint under ScrollingActivity.baseUrl. onCreate reads the stored email, builds two static
 * progress dialogs, and starts CategoryTask, whose JSON reply fills the category spinner.
 * publicarAviso runs validaDatosFormulario, which copies the form into instance fields. It then
 * starts PublishAdTask, whose background thread reads those fields and sends them, with the file
 * at photoPath, as a hand-built multipart POST. Each task's onPostExecute closes its dialog, shows
 * a toast and may finish the screen.
 */
package com.solviza.clasificadosfunza.activities;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.Toast;

import com.solviza.clasificadosfunza.R;
import com.solviza.clasificadosfunza.listings.ClassifiedItem;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;

public class FichaNuevoAviso extends Activity {

    Context appContext;
    SharedPreferences prefs;
    EditText titleInput, descriptionInput, priceInput, phoneInput, contactInput;
    Spinner categorySpinner;
    ImageView photoView;
    /**
     * Built once when the instance is created and ends with '?', so callers only append
     * "consulta=..." to form the query string.
     */
    String baseUrl = ScrollingActivity.baseUrl + "movil/home/server/consultasAvisos.php?";
    /**
     * Request code passed to startActivityForResult in seleccionaImagen and matched again in
     * onActivityResult.
     */
    private static int imagePickRequest = 1;
    Intent pickIntent;
    protected final String prefsName = "clasfunza";
    /**
     * These fields are written on the UI thread by validaDatosFormulario and read later on
     * PublishAdTask's background thread, so validation has to finish before the task is executed.
     */
    String userEmail = "", title = "", description = "", placeholder = "", price = "",
    phone = "", contact = "", categoryId = "", photoBase64 = "";
    public ArrayList<ClassifiedItem> categories = new ArrayList<ClassifiedItem>();
    /**
     * Selector values for showProgress and dismissProgress; 1 picks the publish dialog and 2 the
     * category dialog.
     */
    int publishDialogId = 1, categoryDialogId = 2;
    public static ProgressDialog publishDialog, categoryDialog;


    /**
     * Upload state shared by postMultipartForm; photoPath is set by onActivityResult, and the
     * stream, buffer and counters are reused across calls instead of being local.
     */
    String photoPath = null;
    byte[] buffer;
    int bytesRead, bytesAvailable, chunkSize;

    DataOutputStream outputStream = null;
    /**
     * Part separator; each part starts with "--*****" plus CRLF, and the body ends with
     * "--*****--".
     */
    String boundary = "*****";
    FileInputStream fileStream = null;
    String lineEnd = "\r\n";
    String boundaryPrefix = "--";
    /**
     * Upper bound of each read from the photo file; a 2.5 MB file goes out as chunks of 1 MB, 1 MB
     * and 0.5 MB.
     */
    int maxChunkSize = 1 * 1024 * 1024; //1MB


    /**
     * ---------------------------------------------------------------------------------
     * ACCESO A RED
     * ---------------------------------------------------------------------------------
     */

    // Realiza la consulta de las categorías en el servidor

    private class CategoryTask extends AsyncTask<String, String, String>{

        protected String doInBackground(String... url) {
            // Runs off the UI thread; httpGet returns "" when the request fails, which makes the
            // JSON parse in onPostExecute fail.
            Log.d(ScrollingActivity.TAG, "consultaCategorias.doInBackground()");
            // Almacén de resultado para retornar.
            String responseString = "";
            // Realiza la comunicación de red
            responseString = httpGet(url[0]);
            return responseString;
        }

        // Se dispara cuando recibe la respuesta de las categorías
        protected void onPostExecute(String result) {
            Log.d(ScrollingActivity.TAG, "consultaCategorias.onPostExecute()");
            JSONArray listaCategorias = null;
            String mensaje = "";

            try {
                // The reply is expected to be an array whose element 0 carries the status in
                // "mensaje"; the category rows start at element 1.
                listaCategorias= new JSONArray(result);
                mensaje = listaCategorias.getJSONObject(0).getString("mensaje");
            } catch (JSONException e) {
                e.printStackTrace();
                // When parsing fails, mensaje stays empty, so after this block control also
                // reaches the else branch below.
                Log.d(ScrollingActivity.TAG, "Error 2 : " + e.getMessage());
                showToast(getString(R.string.lbErrorCategorias));
                regresar(null);
            }
            if (mensaje.equals("ok")) {

                // The spinner is looked up here rather than in onCreate, so categorySpinner stays
                // null until a successful reply arrives.
                categorySpinner = (Spinner) findViewById(R.id.spCategorias);
                // Forma la lista de categorías
                categories = cargaArreglo(listaCategorias);

                // Iguala la lista de categorías al spinner
                ArrayAdapter<ClassifiedItem> adapter = new ArrayAdapter<ClassifiedItem>(appContext,
                        android.R.layout.simple_spinner_dropdown_item, categories);
                // ArrayAdapter shows each item through its toString, and its item ids equal
                // positions, which validaDatosFormulario relies on.
                categorySpinner.setAdapter(adapter);

            }
            else{
                showToast(getString(R.string.lbErrorCategorias));
                Log.d(ScrollingActivity.TAG, "Error en las categorias");
                regresar(null);
            }
            // Closes the loading dialog on both the success and failure paths; finish() from
            // regresar does not stop this call.
            dismissProgress(categoryDialogId);
        }
    }

    // Publica el aviso en el servidor
    private class PublishAdTask extends AsyncTask<String, String, String>{

        protected String doInBackground(String... url) {
            Log.d(ScrollingActivity.TAG, "publicaAviso.doInBackground()");
            // Almacén de resultado para retornar.
            String responseString = "";
            Log.d(ScrollingActivity.TAG, "usuario = " + userEmail);
            //----formulario
            HashMap<String, String> postDataParams = new HashMap<String, String>();
            // Fixed values: the action name, currency, country, region and city are the same for
            // every ad; only the fields below come from the form.
            postDataParams.put("action", "item_add_post");
            postDataParams.put("currency", "COP");
            postDataParams.put("contactEmail", userEmail);
            postDataParams.put("meta", "");
            postDataParams.put("countryId", "CO");
            postDataParams.put("region", "Cundinamarca");
            postDataParams.put("city", "Funza");
            postDataParams.put("catId", categoryId);
            postDataParams.put("price", price);
            postDataParams.put("telefono", phone);
            postDataParams.put("contacto", contact);
            // The bracketed keys attach the title and description to the es_ES locale.
            postDataParams.put("title[es_ES]", title);
            postDataParams.put("description[es_ES]", description);
            // Realiza la comunicación de red
            responseString = postMultipartForm(url[0], postDataParams);
            return responseString;
        }

        // Se dispara cuando recibe la respuesta de la publicación
        protected void onPostExecute(String result) {
            Log.d(ScrollingActivity.TAG, "publicaAviso.onPostExecute()");
            Log.d(ScrollingActivity.TAG, "result = " + result);

            // The dialog is closed before the reply is inspected, so it goes away on every
            // outcome.
            dismissProgress(publishDialogId);

            // Empty means postMultipartForm hit an exception; a non-200 reply is non-empty but not
            // JSON, so it reaches the JSONException handler instead.
            if (result.isEmpty()) {
                showToast(getString(R.string.lbErrorPublicando));
            } else {
                try {
                    JSONArray listaDetalles = new JSONArray(result);
                    int q = listaDetalles.length();
                    // An empty array throws here, before q is tested, and also ends in the
                    // JSONException handler.
                    String mensaje = listaDetalles.getJSONObject(0).getString("mensaje");

                    if (q > 0) {
                        // Si hubo resultados
                        if (mensaje.equalsIgnoreCase("Your listing has been published")) {
                            // Se informa al usuario que el aviso se hizo correctamente
                            showToast(getString(R.string.lbAvisoPublicadoOk));
                            // Static flag read by ScrollingActivity; set only on the exact success
                            // text, compared without regard to case.
                            ScrollingActivity.fue_publicado = true;
                            regresar(null);
                        }
                        else {
                            // Any other server message is shown to the user as is.
                            showToast(mensaje);
                        }
                    } else {
                        showToast(getString(R.string.lbErrorPublicando));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    Log.d(ScrollingActivity.TAG, "Error 2 : " + e.getMessage());
                    showToast(getString(R.string.lbErrorPublicando));
                }
            }
        }
    }

    // Obtiene la respuesta del servidor en un string
    private String readStream(InputStream in) throws IOException {

        // readLine drops line terminators, so a multi-line reply comes back joined into one line.
        BufferedReader reader = new BufferedReader(new InputStreamReader(in));
        String line = "";
        String cadena = "";
        while ((line = reader.readLine()) != null) {
            cadena += line;
        }
        in.close();
        return cadena;
    }

    /**
     * Each map entry becomes one multipart text part; HashMap iteration order is unspecified, so
     * the order of parts can vary.
     */
    private String getPostDataString(HashMap<String, String> params){
        Log.d(ScrollingActivity.TAG, "getPostDataString()");

        StringBuilder sbb = new StringBuilder();
        for (Map.Entry<String, String> entry : params.entrySet()) {

            sbb.append(getMultipartFormData(entry.getKey(), entry.getValue()));
        }

        return sbb.toString();

    }



    /**
     * ---------------------------------------------------------------------------------
     * VALIDACION
     * ---------------------------------------------------------------------------------
     */

    private void cargaEmail() {
        // Si hay un email precargado , lo muestra
        Log.d(ScrollingActivity.TAG, "cargaEmail()");

        // Runs after loadPreferences in onCreate, so the contact field starts with the stored
        // email.
        contactInput.setText(userEmail);
    }

    public Boolean validaDatosFormulario() {
        Log.d(ScrollingActivity.TAG, "FichaNuevoAviso - validaDatosFormulario()");

        Boolean datosValidos = true;

        // The checks are nested, so only the first failing field is reported; for example a title
        // "ab" shows the short-title toast and leaves description, price and phone unread.
        title = titleInput.getText().toString();
        if (title.length() < 3) {
            showToast(getString(R.string.lbTituloMuyCorto));
            datosValidos = false;
        } else {
            description = descriptionInput.getText().toString();
            if (description.length() < 3) {
                showToast(getString(R.string.lbDescripcionMuyCorta));
                datosValidos = false;
            } else {
                price = priceInput.getText().toString();
                if (price.length() < 1) {
                    showToast(getString(R.string.lbPrecioEsVacio));
                    datosValidos = false;
                } else {
                    phone= phoneInput.getText().toString();
                    if (phone.length() < 1) {
                        showToast(getString(R.string.lbTelefonoEsVacio));
                        datosValidos = false;
                    } else {
                        contact = contactInput.getText().toString();
                        // A contact left blank falls back to the stored user email.
                        if(contact.isEmpty()) contact = userEmail;
                        // Obtiene el ID de la categoria que eligio el usuario
                        long categoryPos = categorySpinner.getItemIdAtPosition(categorySpinner.getSelectedItemPosition());
                        int categoryPosId = Integer.parseInt(Long.toString(categoryPos));
                        // Obtiene el id de la categoría asociada a ese ID
                        // Convierte el id en cadena para enviarlo en el POST
                        categoryId = Integer.toString(categories.get(categoryPosId).id);

                    }
                }
            }
        }
        return  datosValidos;
    }

    /**
     * ---------------------------------------------------------------------------------
     * FOTO
     * ---------------------------------------------------------------------------------
     */

    // Convierte el bitmap en arreglo de bytes y luego en string base 64
    public String EncodeImageToBase64(Bitmap photo){
        // Compresses at JPEG quality 50; Base64.DEFAULT wraps the output with line breaks.
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        photo.compress( Bitmap.CompressFormat.JPEG, 50, baos); // bm is the bitmap object
        byte[] arr = baos.toByteArray();
        return Base64.encodeToString(arr, Base64.DEFAULT);
    }


    /**
     * Returns one text part: boundary line, Content-Disposition with the field name, Content-Type,
     * a blank line, the value and a closing CRLF.
     */
    public String getMultipartFormData(String name, String valor){

        String result="";

        try {
            // Percent-encodes as UTF-8 and decodes the escapes as ISO-8859-1, so each UTF-8 byte
            // becomes one char; "é" gives "%C3%A9" and then two chars 0xC3 and 0xA9, which
            // writeBytes later writes as those same two bytes.
            valor= URLDecoder.decode(URLEncoder.encode(valor, "UTF-8"), "ISO-8859-1");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }


        result+= boundaryPrefix + boundary + lineEnd;
        result+= "Content-Disposition: form-data; name=\""+name+"\"" + lineEnd;
        result+= "Content-Type: text/plain; charset=\"UTF-8\" " + lineEnd;
        result+= lineEnd;
        result+= valor;
        result+= lineEnd;



        return result;
    }

    /**
     * Writes the body by hand in this order: opening boundary, optional file part, the text parts
     * from getPostDataString, then the closing boundary. It returns the response body joined into
     * one line.
     */
    public String postMultipartForm(String myurl, HashMap<String, String> postDataParams  ) {

        Log.d(ScrollingActivity.TAG, "GET2()");
        Log.d(ScrollingActivity.TAG, "Url : " + myurl);

        String rpta = "";

        URL url = null;
        try {
            url = new URL(myurl);
        } catch (MalformedURLException e) {
            e.printStackTrace();
        }
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) url.openConnection();
            conn.setDoOutput(true);
            conn.setDoInput(true);
            // The Content-Type set below, with the boundary, is the header that declares the
            // multipart body.
            conn.setRequestProperty("enctype", "multipart/form-data");
            conn.setRequestMethod("POST");
            conn.setConnectTimeout(20000);
            conn.setReadTimeout(20000);


            conn.setRequestProperty("Connection", "Keep-Alive");
            conn.setRequestProperty("User-Agent", "Android Multipart HTTP Client 1.0");
            conn.setRequestProperty("Content-Type", "multipart/form-data; boundary="+boundary);

            // Getting the output stream opens the connection, so every request property has to be
            // set before this line.
            outputStream = new DataOutputStream(conn.getOutputStream());
            outputStream.writeBytes(boundaryPrefix + boundary + lineEnd);

// ----- archivo
            if (photoPath != null) {
                File sourceFile = new File(photoPath);

                fileStream = new FileInputStream(sourceFile);

                Log.d(ScrollingActivity.TAG, "nombreAlterno=" + photoPath + ".");
                // Takes the name after the last '/' and the text after the last '.'; "IMG_1.jpg"
                // gives the content type image/jpg, and a name without a dot uses the whole name
                // as extension.
                int p = photoPath.lastIndexOf("/");
                String nombreFoto = photoPath.substring(p + 1, photoPath.length());

                p = nombreFoto.lastIndexOf(".");
                String extension = nombreFoto.substring(p + 1, nombreFoto.length());
                Log.d(ScrollingActivity.TAG, "Extension=" + extension + ".");

                outputStream.writeBytes("Content-Disposition: form-data; name=\"photos[]\" ;filename=\"" + nombreFoto + "\"" + lineEnd);
                outputStream.writeBytes("Content-Type: image/" + extension + lineEnd);
                outputStream.writeBytes(lineEnd);

                // create a buffer of maximum size

                bytesAvailable = fileStream.available();

                chunkSize = Math.min(bytesAvailable, maxChunkSize);

                buffer = new byte[chunkSize];

                // read file and write it into form...
                bytesRead = fileStream.read(buffer, 0, chunkSize);

                // The loop ends when read returns 0 or -1; once available() reaches 0 the chunk
                // size is 0 and a zero-length read returns 0.
                while (bytesRead > 0) {

                    outputStream.write(buffer, 0, bytesRead);

                    bytesAvailable = fileStream.available();
                    chunkSize = Math.min(bytesAvailable, maxChunkSize);
                    bytesRead = fileStream.read(buffer, 0, chunkSize);

                }
            } // Termina de enviar la foto

            // Ends the file bytes with the CRLF that comes before the next boundary, which begins
            // the first text part.
            outputStream.writeBytes(lineEnd);

            // ----- datos str
            String postData = getPostDataString(postDataParams);
            outputStream.writeBytes(postData);
            outputStream.writeBytes(lineEnd);

            // The trailing "--" after the boundary marks the end of the multipart body.
            outputStream.writeBytes(boundaryPrefix + boundary + boundaryPrefix + lineEnd);

            Log.d(ScrollingActivity.TAG, ".....upload file completed");

            if (fileStream != null) {
                fileStream.close();
            }

            outputStream.flush();

            // getResponseCode sends the request if it has not gone out yet and waits for the
            // status line.
            int responseCode=conn.getResponseCode();
            Log.d(ScrollingActivity.TAG, "Código de Respuesta = " + responseCode);

            if (responseCode == HttpURLConnection.HTTP_OK) {
                String line;
                BufferedReader br=new BufferedReader(new InputStreamReader(conn.getInputStream()));
                while ((line=br.readLine()) != null) {
                    rpta+=line;
                }
                outputStream.close();
            }
            else {
                rpta = "No es la respuesta";
            }
        } catch (IOException e) {
            e.printStackTrace();
            Log.d(ScrollingActivity.TAG, " GET2.Exception = " + e.getLocalizedMessage());
            showToast("Error en envío de datos. " + e.getLocalizedMessage());
        } catch(Exception ex) {
            Log.d(ScrollingActivity.TAG, " GET2.Exception = " + ex.getLocalizedMessage());
            showToast("Error en envío de datos. " + ex.getLocalizedMessage());
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
            if (fileStream != null) {
                try {
                    fileStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }


        return rpta;
    }
    /**
     * ---------------------------------------------------------------------------------
     * UTILIDADES
     * ---------------------------------------------------------------------------------
     */

    // Arma el objeto con las categorias a partir del resultado de la consulta
    public ArrayList<ClassifiedItem> cargaArreglo(JSONArray lista){
        Log.d(ScrollingActivity.TAG, "FichaNuevoAviso.cargaArreglo()");

        ArrayList<ClassifiedItem> categorias = new ArrayList<ClassifiedItem>();

        // El elemento con indice cero contiene el mensaje de respuesta
        for (int i = 1; i < lista.length(); i++) {
            ClassifiedItem categoria = new ClassifiedItem();
            try {
                // The server sends id and orden as strings, which are parsed to int here.
                categoria.id = Integer.parseInt(lista.getJSONObject(i).getString("id"));
                categoria.order = Integer.parseInt(lista.getJSONObject(i).getString("orden"));
                categoria.title  = lista.getJSONObject(i).getString("categoria");
                categoria.description  = lista.getJSONObject(i).getString("subcategoria");

                // Adiciona el detalle a la lista de indices
                categorias.add(categoria);
            } catch (JSONException e) {
                Log.d(ScrollingActivity.TAG, e.getMessage());
            }
        }

        return categorias;
    }

    /**
     * Can be called from any thread; the extra thread only posts to the UI thread, so the dialog
     * appears after the current UI work, not at once.
     */
    public void showProgress(final int dialog){
        Thread t = new Thread(new Runnable(){
            public void run() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (dialog == publishDialogId) {
                            if (publishDialog != null)
                                publishDialog.show();
                        }
                        else if(dialog == categoryDialogId){
                            if (categoryDialog != null)
                                categoryDialog.show();
                        }
                    }
                });
            }
        });
        t.start();
    }

    public void showToast(final String s){

        // Puede llamarse desde hilos de red; el Toast se muestra en el hilo de la interfaz
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(getBaseContext(), s, Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Plain GET using the connection's default settings; on an IOException the result stays "",
     * which callers treat as an error.
     */
    public String httpGet(String url){

        Log.d(ScrollingActivity.TAG, "GET()");

        HttpURLConnection urlConnection = null;
        // Almacén de resultado para retornar.
        String responseString = "";
        URL obj = null;
        try {
            obj = new URL(url);
        } catch (MalformedURLException e) {
            e.printStackTrace();
        }
        try {

            urlConnection = (HttpURLConnection) obj.openConnection();
            InputStream in = new BufferedInputStream(urlConnection.getInputStream());
            if (in != null) {
                // Transformar InputStream en un String.
                responseString = readStream(in);
            } else
            {
                responseString = "Did not work!";
            }
        } catch (IOException e) {
            e.printStackTrace();
            Log.d(ScrollingActivity.TAG, " GET.Exception = " + e.getLocalizedMessage());
        } finally {
            if (urlConnection != null) {
                urlConnection.disconnect();
            }
        }
        return responseString;
    }

    /**
     * ---------------------------------------------------------------------------------
     * CONFIGURACION
     * ---------------------------------------------------------------------------------
     */

    // Cargar las preferencias del usuario configuradas
    public void loadPreferences() {
        Log.d(ScrollingActivity.TAG, "cargaPreferencias()");
        // Reads the email saved under "usuario_email"; it is "" when none is stored.
        userEmail = prefs.getString("usuario_email", "");
    }


    // Cierra la ventana de progreso
    public void dismissProgress(int dialog) {

        if (dialog == publishDialogId) {
            if (publishDialog != null && publishDialog.isShowing()) {
                publishDialog.dismiss();
            }
        }
        else if(dialog == categoryDialogId){
            if (categoryDialog != null && categoryDialog.isShowing()) {
                categoryDialog.dismiss();
            }
        }
    }

    // Guarda las preferencias del usuario configuradas
    public void savePreferences() {
        Log.d(ScrollingActivity.TAG, "salvaPreferencias()");

        // apply() writes the preference asynchronously and does not report failure.
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("usuario_email", userEmail);
        editor.apply();
    }

    /**
     * Logging out clears the stored email, sets the static loggedIn flag to false and closes this
     * screen.
     */
    public void cerrarSesion(View v) {
        userEmail = "";
        savePreferences();

        ScrollingActivity.loggedIn = false;
        regresar(null);
    }

    // Inicia la ventana de progreso
    public void setupProgressDialogs() {
        Log.d(ScrollingActivity.TAG, "setVentanasProgreso()");
        // The dialogs are static, so they are replaced each time this activity is created and keep
        // a reference to the latest instance.
        publishDialog = new ProgressDialog(this);
        publishDialog.setTitle(getString(R.string.app_name));
        publishDialog.setMessage(getString(R.string.loadingPublicandoAviso));
        publishDialog.setIndeterminate(false);
        categoryDialog = new ProgressDialog(this);
        categoryDialog.setTitle(getString(R.string.app_name));
        categoryDialog.setMessage(getString(R.string.loadingCargandoCategorias));
        categoryDialog.setIndeterminate(false);
    }

    public void loadCategories(){
        Log.d(ScrollingActivity.TAG, "cargaCategorias()");
        // Forms the category query; when there is no network the dialog that onCreate asked to
        // show is closed here.
        String url = baseUrl.concat("consulta=categorias");

        if(isNetworkAvailable()) {
            Log.d(ScrollingActivity.TAG, "Si hay conexion");
            new CategoryTask().execute(url);
        }
        else{
            String mensaje = getString(R.string.lbNoInternetConnection);
            showToast(mensaje);
            Log.d(ScrollingActivity.TAG, mensaje);
            dismissProgress(categoryDialogId);
        }
    }

    public boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager = (ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        // False when no active network exists or it is not connected; a connected network is no
        // guarantee the server is reachable.
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }

    /**
     * ---------------------------------------------------------------------------------
     * OPERACIONES GRAFICAS
     * ---------------------------------------------------------------------------------
     */

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d(ScrollingActivity.TAG, "FichaNuevoAviso - onActivityResult()");

        super.onActivityResult(requestCode, resultCode, data);
        try {
            if (requestCode == imagePickRequest) {
                if (resultCode == Activity.RESULT_OK) {
                    if (data != null) {
                        Uri uri = data.getData();
                        // Reads the MediaStore DATA column to get a file path, because
                        // postMultipartForm opens the photo as a File, not through the Uri.
                        String[] filePathColumn = {MediaStore.Images.Media.DATA};

                        Cursor cursor = getContentResolver().query(uri, filePathColumn, null, null, null);
                        // Any failure in this chain, such as a null cursor or a file that cannot
                        // be decoded, ends in the outer catch with the retry toast.
                        cursor.moveToFirst();

                        int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
                        try {
                            photoPath = cursor.getString(columnIndex);
                        } finally {
                            cursor.close();
                        }

                        Bitmap bmp = BitmapFactory.decodeFile(photoPath);
                        photoView.setImageBitmap(bmp);
                        photoView.setVisibility(View.VISIBLE);

                        // Kept alongside photoPath; the upload itself reads the file from
                        // photoPath.
                        photoBase64 = EncodeImageToBase64(bmp);

                    }

                }
            }
        } catch (Exception e) {
            showToast(getString(R.string.lbIntenteNuevamente));
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ficha_nuevo_aviso);
        Log.d(ScrollingActivity.TAG, "FichaNuevoAviso - onCreate()");

        // Order matters: prefs must exist before loadPreferences, the dialogs before showProgress,
        // and userEmail before cargaEmail fills the contact field.
        appContext = getBaseContext();
        prefs = getSharedPreferences(prefsName, Context.MODE_PRIVATE);
        loadPreferences();
        setupProgressDialogs();
        titleInput = (EditText) findViewById(R.id.etTituloAviso);
        descriptionInput = (EditText) findViewById(R.id.etDescripcionAviso);
        priceInput = (EditText) findViewById(R.id.etValorAviso);
        phoneInput = (EditText) findViewById(R.id.etTelefonoAviso);
        contactInput = (EditText) findViewById(R.id.etContactoAviso);
        photoView = (ImageView) findViewById(R.id.imagen01);

        // The category dialog opens before the request starts; CategoryTask or the no-network
        // branch in loadCategories closes it.
        showProgress(categoryDialogId);
        loadCategories();
        cargaEmail();

    }

    // Recibe la consulta para publicar el aviso
    public void publicarAviso (View v){
        Log.d(ScrollingActivity.TAG, "publicarAviso()");

        if(validaDatosFormulario()) {

            // Shown only after validation passes, so a rejected form never opens the publish
            // dialog.
            showProgress(publishDialogId);

            String url = baseUrl.concat("consulta=publicaaviso");

            if (isNetworkAvailable()) {
                Log.d(ScrollingActivity.TAG, "Si hay conexion");
                new PublishAdTask().execute(url);
            } else {
                String mensaje = getString(R.string.lbNoInternetConnection);
                showToast(mensaje);
                Log.d(ScrollingActivity.TAG, mensaje);
                dismissProgress(publishDialogId);
            }

        }
    }

    // Cierra esta pantalla
    public void regresar(View v) {
        // Ends this activity and returns to the screen that started it; View callbacks and the
        // task code both use it.
        finish();
    }

    // Toma la imagen de la galeria
    public void seleccionaImagen(View v) {
        // The picked image comes back to onActivityResult with imagePickRequest as its request
        // code.
        pickIntent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        startActivityForResult(pickIntent, imagePickRequest);
    }
}
