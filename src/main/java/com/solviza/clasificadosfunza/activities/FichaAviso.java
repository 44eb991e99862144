/*
 * Shows one listing's details and lets the user view its photos or share it. onCreate reads the
 * "origen" and "position" extras and uses them to pick the listing from the static lists on
 * ServerQueries. It then fills the text views and synchronously loads the main image into an
 * ImageSwitcher. Finally it calls loadCarousel, which hands this activity to the ServerQueries
 * singleton to fetch the listing. Thumbnail taps (verFoto) and the share text read the static
 * sharedAviso, which this class only reads, while compartir reuses the bitmap saved in image.
 */
package com.solviza.clasificadosfunza.activities;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageSwitcher;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.solviza.clasificadosfunza.R;
import com.solviza.clasificadosfunza.listings.Aviso;
import com.solviza.clasificadosfunza.listings.ServerQueries;
import com.solviza.clasificadosfunza.listings.Foto;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class FichaAviso extends Activity {
	
	/**
	 * The listing shown here, resolved in onCreate from origen, position and
	 * ServerQueries.currentCategory.
	 */
	Aviso aviso;
	private ImageSwitcher imageSwitcher;
	int position = 0;
	String origen = "";
	/**
	 * Static and read by buildShareText (phone) and verFoto (photos), but never assigned in this
	 * class.
	 */
	public static Aviso sharedAviso;
	/**
	 * Main image loaded in onCreate and kept so compartir can write it to a file; verFoto does not
	 * replace it.
	 */
	Bitmap image;

	
	private String buildShareText()
	{
	    // Builds newline-separated lines: app name, upper-cased title, description, date, price,
	    // then the phone of sharedAviso rather than aviso.
	    String text = getString(R.string.app_name)+"\n";
	    text += aviso.title.toUpperCase()+"\n";
	    text += aviso.description+"\n";
	    text += aviso.date+"\n";
	    text += aviso.price+"\n";
	    text += sharedAviso.phone+"\n";
	    return text;
	}
	        
	public Intent createShareIntent(Uri uri, String subject) {
	    Intent shareIntent = new Intent();
	    shareIntent.setAction(Intent.ACTION_SEND);
	    shareIntent.putExtra(Intent.EXTRA_TEXT, subject);
	    shareIntent.putExtra(Intent.EXTRA_STREAM, uri);
	    shareIntent.setType("image/*");
	    // The read grant lets the app picked in the chooser open the file URI passed as the stream
	    // extra.
	    shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
	    shareIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);			
	    return shareIntent;
	}
	
	public void loadCarousel(){
		Log.d(ScrollingActivity.TAG,"cargaCarrusel()");
		
		// fetchListing gets only the id; the context and this activity are set on the singleton
		// first so it has them when the fetch runs.
		String id = aviso.id;
		
		ServerQueries serverQueries = ServerQueries.getInstance();
	    serverQueries.setContext(getBaseContext());
	    serverQueries.setActivity(this);	    
	    serverQueries.fetchListing(id);
		
	}

	
	public void ampliarFoto(View view){
		Log.d(ScrollingActivity.TAG,"ampliarFoto()");
		
		Intent intent=new Intent();
		// Forwards the same position and origen extras this activity received.
		intent.putExtra("position", position);
		intent.putExtra("origen", origen);
		intent.setClass(this, FotoAviso.class);
		startActivity(intent);
		
	}
	
	public void compartir(View view){
	
		Uri myUri = null;
		String textoCompartir = buildShareText();
		
		 try
		    {
		        // A millisecond timestamp in the name gives each share its own file, such as
		        // share_image_1700000000000.png in the external cache directory.
		        File cachePath = new File(this.getBaseContext().getExternalCacheDir(), "share_image_" + System.currentTimeMillis() + ".png");
		        FileOutputStream stream = new FileOutputStream(cachePath);
		        // PNG is lossless, so Android ignores the quality value of 90 here.
		        image.compress(Bitmap.CompressFormat.PNG, 90, stream);
		        stream.close();
		        myUri = Uri.fromFile(cachePath);
		    }
		    catch (IOException e)
		    {
		        // On failure myUri stays null, so the check below skips the chooser and nothing is
		        // shared.
		        e.printStackTrace();
		    }
		
		if (myUri != null)
        {
		        startActivity(Intent.createChooser(createShareIntent(myUri,textoCompartir), getString(R.string.app_name)));
        }

		
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.ficha_aviso);
		
		Log.d(ScrollingActivity.TAG,"FichaAviso - onCreate()");
		
		TextView tvTituloAviso = (TextView) findViewById(R.id.tvTituloAviso);
		TextView tvDescripcionAviso = (TextView) findViewById(R.id.tvDescripcionAviso);
		TextView tvFechaAviso = (TextView) findViewById(R.id.tvFechaAviso);
		TextView tvPrecioAviso = (TextView) findViewById(R.id.tvPrecioAviso);
		TextView tvTelefonoAviso = (TextView) findViewById(R.id.tvTelefonoAviso);
		
		Bundle extras = getIntent().getExtras();
		position = extras.getInt("position");
		origen = extras.getString("origen");
		
		
		if(origen.equals("ultimos")){
			
			
			// For "ultimos" the index is shifted down by one, so position 3 reads element 2 of
			// latestListings. The category lists below use position unchanged.
			aviso = ServerQueries.latestListings.get(position-1);
			
			
		}else if(origen.equals("categoria")){
			
			// Only the keys "0", "1", "2", "4", "5" and "8" assign aviso; any other category value
			// leaves it unset before the reads below.
			switch(ServerQueries.currentCategory){
			  
				case "0":
					
					aviso = ServerQueries.allListings.get(position);
					
				  break;
				  
				case "1":
					
					aviso = ServerQueries.listingsCategory1.get(position);
					
				  break;
				  
				case "2":
					
					aviso = ServerQueries.listingsCategory2.get(position);
					
					break;
					
				case "4":
					
					aviso = ServerQueries.listingsCategory4.get(position);
					    	
				  break;
				  
				case "5":
					
					aviso = ServerQueries.listingsCategory5.get(position);
					    	
				  break;  
					
					case "8":
						
						aviso = ServerQueries.listingsCategory8.get(position);
					    	
				  break; 
					  
			  }
			
		}
		
		
		
		tvTituloAviso.setText(aviso.title.toUpperCase());
		tvDescripcionAviso.setText(aviso.description);
		tvFechaAviso.setText(aviso.date);
		tvPrecioAviso.setText(aviso.price);
		tvTelefonoAviso.setText(aviso.phone);
		
		
		// The URL is plain concatenation: baseUrl + folder + imageName + "." + imageExtension,
		// with no separator added between folder and name.
		String imageUrl=ScrollingActivity.baseUrl+aviso.folder+aviso.imageName+"."+aviso.imageExtension;
		
		imageSwitcher = (ImageSwitcher) findViewById(R.id.imageSwitcher1); 
		 // The factory creates the ImageViews that the switcher alternates between. It must be set
		 // before the first setImageDrawable call.
		 imageSwitcher.setFactory(new ViewSwitcher.ViewFactory()  
        {  
			@Override
			public View makeView() 
			{  
                ImageView myView = new ImageView(getApplicationContext());  
                myView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);  
                 myView.setLayoutParams(new FrameLayout.LayoutParams(  
                        FrameLayout.LayoutParams.MATCH_PARENT,  
                        FrameLayout.LayoutParams.MATCH_PARENT));  
                 return myView;  
                }  
        });  
		
		        // Fade animations play whenever the switcher's image changes, including each
		        // verFoto tap.
		        Animation in = AnimationUtils.loadAnimation(this,  
                        android.R.anim.fade_in);  
                Animation out = AnimationUtils.loadAnimation(this,  
                        android.R.anim.fade_out);  
                imageSwitcher.setInAnimation(in);  
                imageSwitcher.setOutAnimation(out); 
		
                // loadImageSync blocks the UI thread until the image is downloaded and decoded.
                image = ImageLoader.getInstance().loadImageSync(imageUrl);
                BitmapDrawable ob = new BitmapDrawable(getResources(),image);
                
                imageSwitcher.setImageDrawable(ob);
		
		// Runs last, after the views are filled, so the fetch starts only once the screen is
		// built.
		loadCarousel();
	}
	
	public void regresar(View view){
		finish();
	}
	
	public void verFoto(View view){
		
		Log.d(ScrollingActivity.TAG,"verFoto()");
		
		ImageLoader loader = ImageLoader.getInstance();
		String imageUrl=ScrollingActivity.baseUrl;
		
		
		
		int id = view.getId();
		Log.d(ScrollingActivity.TAG,"id foto = "+id);
			
			
		// Maps each thumbnail id to a photo index: foto01 reads photos.get(0), and foto05 reads
		// photos.get(4). An id not listed leaves imageUrl as baseUrl alone.
		switch(id){
			  
				case R.id.foto01:
					
					Foto foto1 = sharedAviso.photos.get(0);
					imageUrl=imageUrl+foto1.folder+foto1.name+"."+foto1.extension;
					
				  break;
				  
				case R.id.foto02:
					
					Foto foto2 = sharedAviso.photos.get(1);
					imageUrl=imageUrl+foto2.folder+foto2.name+"."+foto2.extension;
					
					break;
					
				case R.id.foto03:
					
					Foto foto3 = sharedAviso.photos.get(2);
					imageUrl=imageUrl+foto3.folder+foto3.name+"."+foto3.extension;
					
					break;
					
				case R.id.foto04:
					
					Foto foto4 = sharedAviso.photos.get(3);
					imageUrl=imageUrl+foto4.folder+foto4.name+"."+foto4.extension;
					
					break;
					
				case R.id.foto05:
					
					Foto foto5 = sharedAviso.photos.get(4);
					imageUrl=imageUrl+foto5.folder+foto5.name+"."+foto5.extension;
					
					break;
					
		  }
			
		// Any exception from loading or wrapping the bitmap is only logged, and the switcher keeps
		// its current image.
		try {
			
			Bitmap b = loader.loadImageSync(imageUrl);
			BitmapDrawable ob = new BitmapDrawable(getResources(),b);
		    
		    imageSwitcher.setImageDrawable(ob);
			
		} catch (Exception e) {
			Log.d(ScrollingActivity.TAG,"Excepci\u00f3n 1");
		}
		
	}

}
