/*
 * Shows a picture in a crop view and lets the user rotate and crop it. On save, the crop is
 * written as a JPEG temp file and its file URI is returned as the activity result. The source path
 * arrives in the picture_path extra. resultOk records whether saving succeeded, and finish() reads
 * it along with croppedPath to decide whether to set RESULT_OK. Save, home and back all exit
 * through finish(). A banner ad appears only when hints are enabled, and a connectivity receiver,
 * registered between resume and pause, reloads it when the network changes.
 */
package com.lormetix.coincollectionmanager;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import com.lormetix.common.AdConfig;
import com.lormetix.common.AndroidUtils;
import com.lormetix.common.FileUtils;
import com.lormetix.common.NetworkUtils;
import com.google.android.gms.ads.doubleclick.PublisherAdRequest;
import com.google.android.gms.ads.doubleclick.PublisherAdView;
import com.theartofdev.edmodo.cropper.CropImageView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class CropImageActivity extends AppCompatActivity {
	
    private boolean resultOk = false;
    private CropImageView cropView;
    private PublisherAdView adView;
    private Preferences settings;
    private AdConfig appConfig;
    private IntentFilter connectivityFilter;
    private BroadcastReceiver connectivityReceiver;
    private String croppedPath;
    
    /**
     * Keeps resultOk across recreation; onCreate reads it back under the same result_tag key.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        outState.putBoolean("result_tag", resultOk);
        super.onSaveInstanceState(outState);
    }
    
    /**
     * The view starts visible only if hints are on, a network is present and AdMob is enabled. The
     * listener hides it when a load fails. It shows it again after a successful load while hints
     * and AdMob are on, without checking the network again.
     */
    private void setupAdView() {
		adView = (PublisherAdView) findViewById(R.id.adView);
		boolean adAllowed = NetworkUtils.isNetworkAvailable(this);
   		
   		adView.setVisibility(settings.showHints && adAllowed && appConfig.adMobEnabled? 
   							 View.VISIBLE : 
   	                         View.GONE);
   		adView.setAdListener(new com.google.android.gms.ads.AdListener() {
   			@Override
   			public void onAdFailedToLoad(int errorCode) {
   				adView.setVisibility(View.GONE);
   				super.onAdFailedToLoad(errorCode);
   			}
   			@Override
   			public void onAdLoaded() {
   				if (settings.showHints && appConfig.adMobEnabled) {
   					adView.setVisibility(View.VISIBLE);
   				}
   				super.onAdLoaded();
   			}
   		});
	}
    
    /**
     * Writes the cropped bitmap as a JPEG at quality 100 to a temp file that FileUtils provides
     * for the crop tag, then recycles the bitmap so it cannot be drawn again. croppedPath is set
     * only after the write and close succeed, so an IOException leaves it unchanged.
     */
    private void saveCroppedImage() throws IOException {
    	File file = FileUtils.getTempImageFile(this, "crop");
        Bitmap bitmap = cropView.getCroppedImage();
    	OutputStream stream = new FileOutputStream(file);
    	bitmap.compress(Bitmap.CompressFormat.JPEG, 100, stream);
		stream.close();
		bitmap.recycle();   	
		croppedPath = file.getAbsolutePath();
    }
    
    /**
     * Does nothing when hints are off or no network is present. Otherwise it builds the ad view
     * once, then either requests a fresh ad or hides the view when AdMob is disabled.
     */
    private void loadAd() {
    	if (!settings.showHints) {
    		return;
    	}
    
        if (NetworkUtils.isNetworkAvailable(this)) {
	        if (adView == null) {
	        	setupAdView();
	        }
	
	        if (appConfig.adMobEnabled) {
	        	FileUtils.logDebug("showAd: adMob");
	        	adView.setVisibility(View.VISIBLE);
	        	PublisherAdRequest adReq = new PublisherAdRequest.Builder().build();
	        	adView.loadAd(adReq);
	        }
	        else {
		        adView.setVisibility(View.GONE);
	        }
        }
    }
    
    /**
     * Without a successful save no result is set, so the caller receives the platform's default
     * cancelled result.
     */
    @Override
    public void finish() {
        if (resultOk && croppedPath != null) {
            Intent intent = new Intent();
            intent.setData(Uri.fromFile(new File(croppedPath)));
            setResult(RESULT_OK, intent);
        }
        super.finish();
    }
    
    /**
     * Goes through finish() so that back uses the same result logic as save and home.
     */
    @Override
    public void onBackPressed() {
        finish();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
    	
    	// Locale and theme are applied before super.onCreate and setContentView so the inflated
    	// layout picks them up.
    	settings = Preferences.getInstance();
    	settings.refreshLocale(this);
    	settings.applyTheme(this);
    	appConfig = AdConfig.getInstance();
    	
    	// The receiver exists only when hints are on; onResume and onPause skip it when it is
    	// null.
    	if (settings.showHints) {
	    	connectivityFilter = new IntentFilter();
	    	connectivityFilter.addAction("android.net.conn.CONNECTIVITY_CHANGE");
    	
	    	connectivityReceiver = new BroadcastReceiver() {
		    	@Override
		    	public void onReceive(Context context, Intent intent) {
		    		String action = intent.getAction();
		    		if (action != null && action.equals("android.net.conn.CONNECTIVITY_CHANGE")) {
		    			loadAd();
		    		}
		    	}
	    	 };
    	}
    	
        super.onCreate(savedInstanceState);
        AndroidUtils.setOrientationMode(this, settings.orientationMode);
        setContentView(R.layout.resize_photo_view);
        
        String picturePath =  getIntent().getStringExtra("picture_path");
        
        if (savedInstanceState != null) {
            resultOk = savedInstanceState.getBoolean("result_tag");
        } 
        else {
        	resultOk = false;
        }                
        
        cropView = (CropImageView) findViewById(R.id.cropImage);
        cropView.setGuidelines(CropImageView.Guidelines.ON);
        cropView.setAutoZoomEnabled(true);
        // Requires the picture_path extra, since new File throws on a null path. The image then
        // loads asynchronously.
        cropView.setImageUriAsync(Uri.fromFile(new File(picturePath)));
        
        Preferences.setupToolbar(this, getResources().getString(R.string.resize_photo), "", false);
        
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.crop_menu, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onDestroy() {
		if (adView != null) {
   			adView.destroy();
   		}
    	super.onDestroy();
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Save finishes whether or not the write worked, and resultOk tells finish() which
        // happened. Rotate turns the image 90 degrees per tap.
        switch (item.getItemId()) {
            case R.id.action_save:
	            try {
	            	saveCroppedImage();
	            	resultOk = true;
	            } 
	            catch (IOException e) {
	            	resultOk = false;
	                e.printStackTrace();
	            }
                finish();
                break;
                
            case R.id.action_rotate:
            	cropView.rotateImage(90);
                break;
                
            case android.R.id.home:
                finish();
                break;
                
            default:
                return super.onOptionsItemSelected(item);
        }
        return true;
    }
    
	@Override
    public void onPause() {
		super.onPause();
		
        if (adView != null) {
       		adView.pause();
       	}
        
        // Unregisters on each pause to balance the registration made in every onResume.
        if (connectivityReceiver != null) {
	        unregisterReceiver(connectivityReceiver);
        }
    }

	@Override
    public void onResume() {
        super.onResume();
        
        if (connectivityReceiver != null) {
	        registerReceiver(connectivityReceiver, connectivityFilter);
        }

        if (adView != null) {
       		adView.resume();
       	}
    }
    
}
