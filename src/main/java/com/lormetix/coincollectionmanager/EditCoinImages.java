/*
 * Lets the user replace, link or clear the obverse and reverse images of one coin, with each side
 * shown in its own page of a two-page ViewPager of CoinImageFragment. Images come from a gallery
 * or in-app file picker, from a camera capture that LoadImageTask copies or scales off the UI
 * thread, or from a link dialog. Every source ends in setImage, which updates the path and flag
 * fields of the page currently shown. Those fields survive recreation through onSaveInstanceState,
 * and finish() returns them as a RESULT_OK bundle only if a side changed. When hints are enabled,
 * a connectivity receiver registered in onResume and unregistered in onPause drives ad loading.
 */
package com.lormetix.coincollectionmanager;

import android.Manifest;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.lormetix.common.AndroidUtils;
import com.lormetix.common.ConfirmDialogFragment;
import com.lormetix.common.FileUtils;
import com.lormetix.common.ImageUtils;
import com.lormetix.common.NetworkUtils;
import com.lormetix.common.AdConfig;
import com.lormetix.common.UriUtils;
import com.lormetix.fileopenlib.FileOpenDialog;
import com.lormetix.fileopenlib.OpenFileConfig;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.doubleclick.PublisherAdRequest;
import com.google.android.gms.ads.doubleclick.PublisherAdView;
import com.google.android.material.tabs.TabLayout;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;

import net.i2p.android.ext.floatingactionbutton.FloatingActionButton;
import net.i2p.android.ext.floatingactionbutton.FloatingActionsMenu;

public class EditCoinImages extends AppCompatActivity {

	/**
	 * Keys for the saved instance state; the two *_LINK keys hold the is-link flags of each side.
	 */
	private static final String IMAGE_OBVERSE = "obverse_image";
	private static final String IMAGE_OBVERSE_LINK = IMAGE_OBVERSE + '_';
	private static final String IMAGE_REVERSE = "reverse_image";
	private static final String IMAGE_REVERSE_LINK = IMAGE_REVERSE + '_';
	private static final String IMAGE_POSITION = "position_image";
	/**
	 * Used both in the saved state and in the result bundle built by finish(), so the caller reads
	 * the changed flags under these names.
	 */
	private static final String RESULT_TAG_OBVERSE = "result_tag_obv";
	private static final String RESULT_TAG_REVERSE = "result_tag_rev";
	private static final String RESULT_TAG_OBV_LINK = "result_tag_obv_";
	private static final String RESULT_TAG_REV_LINK = "result_tag_rev_";
	/**
	 * Each request code serves both startActivityForResult and the permission request, so
	 * onActivityResult and onRequestPermissionsResult switch on the same values.
	 */
	private static final int IMAGE_PICK_FILE = 101;
	private static final int IMAGE_PICK_CAMERA = 102;
	private long coinId;
	private String obversePath;
	private String reversePath;
	private boolean obverseIsLink;
	private boolean reverseIsLink;
	/**
	 * Set by setImage and cleared by the "don't save" branch of confirmAndExit; finish() returns a
	 * result only when one of them is true.
	 */
	private boolean obverseChanged = false;
	private boolean reverseChanged = false;
	/**
	 * These receive setImage's isCamera argument, so they are true only for images produced by
	 * LoadImageTask; confirmAndExit copies only those sides into imageDir.
	 */
	private boolean obverseLinkChanged = false;
	private boolean reverseLinkChanged = false;
	/**
	 * Read once in onCreate; LoadImageTask writes nothing and sets no image when it is false.
	 */
	private boolean storageAvailable;
	private File imageDir;
	private CoinImageFragment obverseFragment;
	private CoinImageFragment reverseFragment;
	private Preferences settings;
	private PublisherAdView adView;
	private AdConfig adPolicy;
	private ViewPager viewPager;
	private BroadcastReceiver connectivityReceiver;
	private IntentFilter connectivityFilter;

    @Override
	public void finish() {

        // Without a change no result is set, so the caller gets the default result. The bundle
        // carries both sides together so the caller can apply them in one step.
        if (obverseChanged || reverseChanged) {
			Intent data = new Intent();
			Bundle bundle = new Bundle();
			bundle.putLong("_id", coinId);
			bundle.putString("obverse", obversePath);
			bundle.putBoolean("obverse_is_link", obverseIsLink);
			bundle.putBoolean(RESULT_TAG_OBVERSE, obverseChanged);
			bundle.putBoolean(RESULT_TAG_OBV_LINK, obverseLinkChanged);
			bundle.putString("reverse", reversePath);
			bundle.putBoolean("reverse_is_link", reverseIsLink);
			bundle.putBoolean(RESULT_TAG_REVERSE, reverseChanged);
			bundle.putBoolean(RESULT_TAG_REV_LINK, reverseLinkChanged);
			data.putExtras(bundle);
            setResult(Activity.RESULT_OK, data);
		}

		super.finish();
	}

    @Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		switch (requestCode) {
		case IMAGE_PICK_FILE:
			if (resultCode == Activity.RESULT_OK) {
                // The picked content URI is resolved to a file path and stored as a plain image
                // with both flags false, so confirmAndExit never copies it.
                setImage(UriUtils.getPath(this, data.getData()), false, false);
			}

			break;

		case IMAGE_PICK_CAMERA:
			if (resultCode == Activity.RESULT_OK) {
				// The camera wrote to the temp file passed as EXTRA_OUTPUT in startCameraCapture,
				// and the same getTempImageFile(this, "") call finds it again here; it is
				// processed only if the camera actually created it.
				File f = FileUtils.getTempImageFile(this, "");
				if (f.exists()) {
					processImageFile(f);
				}
			}

			break;
		}
	}

    @Override
	public void onBackPressed() {
		confirmAndExit();
	}

    @Override
	public void onCreate(Bundle savedInstanceState) {

        // Locale and theme are applied before super.onCreate and setContentView so the inflated
        // views use them.
        settings = Preferences.getInstance();
        settings.refreshLocale(this);
		settings.applyTheme(this);
        adPolicy = AdConfig.getInstance();
		// The receiver exists only when hints are shown; onResume and onPause test it for null, so
		// with hints off nothing is registered and loadAd is never reached.
		if (settings.showHints)
		{
			connectivityFilter = new IntentFilter();
			connectivityFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
			connectivityReceiver = new BroadcastReceiver()
			{
				@Override
				public void onReceive(Context p1, Intent p2)
				{
					String action = p2.getAction();
					if (action!=null && action.equals(ConnectivityManager.CONNECTIVITY_ACTION))
					{
						loadAd();
					}
				}
			};
		}
		super.onCreate(savedInstanceState);
		AndroidUtils.setOrientationMode(this, settings.orientationMode);
		setContentView(R.layout.edit_coin_image_view);
		FloatingActionsMenu fab = (FloatingActionsMenu)findViewById(R.id.fab);

		storageAvailable = FileUtils.isExternalStorageMounted();
		imageDir = FileUtils.getPhotoDir(this);

		// load current state

		int position = 1;
		Intent intent = getIntent();
		Bundle bundle = intent.getExtras();
		// The coin id always comes from the launching intent, even after recreation.
		coinId = bundle.getLong("_id");
		// Saved state wins over the intent extras, so edits made before a rotation are kept
		// instead of being reset to the starting paths.
		if (savedInstanceState != null) {
			position = savedInstanceState.getInt(IMAGE_POSITION) + 1;
			obversePath = savedInstanceState.getString(IMAGE_OBVERSE);
			reversePath = savedInstanceState.getString(IMAGE_REVERSE);
			obverseIsLink = savedInstanceState.getBoolean(IMAGE_OBVERSE_LINK);
			reverseIsLink = savedInstanceState.getBoolean(IMAGE_REVERSE_LINK);
			obverseChanged = savedInstanceState.getBoolean(RESULT_TAG_OBVERSE);
			reverseChanged = savedInstanceState.getBoolean(RESULT_TAG_REVERSE);
			obverseLinkChanged = savedInstanceState.getBoolean(RESULT_TAG_OBV_LINK);
			reverseLinkChanged = savedInstanceState.getBoolean(RESULT_TAG_REV_LINK);
		} else {
			position = intent.getIntExtra("start_page", 1);
			obversePath = bundle.getString("obverse");
			reversePath = bundle.getString("reverse");
			obverseIsLink = bundle.getBoolean("obverse_is_link");
			reverseIsLink = bundle.getBoolean("reverse_is_link");
			obverseChanged = false;
			reverseChanged = false;
			obverseLinkChanged = false;
			reverseLinkChanged = false;
		}
		
		Preferences.setupToolbar(this, bundle.getString("title"), bundle.getString("subtitle"), false);

		// New fragments are built on every onCreate; after recreation the FragmentManager may
		// return its own restored instances instead, and the adapter's instantiateItem swaps those
		// in.
		obverseFragment = new CoinImageFragment();
		obverseFragment.setImage(this, obversePath, obverseIsLink);
		reverseFragment = new CoinImageFragment();
		reverseFragment.setImage(this, reversePath, reverseIsLink);

		viewPager = (ViewPager)findViewById(R.id.pager);
		CoinImagePagerAdapter adapter = new CoinImagePagerAdapter(getSupportFragmentManager());
		viewPager.setAdapter(adapter);

		final TabLayout tabs = (TabLayout)findViewById(R.id.tabs);
		if (tabs != null) {
			tabs.setupWithViewPager(viewPager);
		}
		// The pager opens on item 0, so only the reverse page needs an explicit move.
		if (position == 2) {
			viewPager.setCurrentItem(1);
		}

		// Captured so the anonymous listeners below can pass the activity to helper calls.
		final EditCoinImages context = this;
		// button actions

		FloatingActionButton button = (FloatingActionButton)findViewById(R.id.action_image_gallery);
		button.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View arg0)
				{
					fab.collapse();
					// If the permission call returns false, the pick is not started here;
					// onRequestPermissionsResult starts it on grant under the same request code.
					if (Preferences.hasPickImageApp(context) &&
						AndroidUtils.requestPermission(context,
													Manifest.permission.WRITE_EXTERNAL_STORAGE,
													IMAGE_PICK_FILE)) {
						startGalleryPick();
					}
				}
			});

		button = (FloatingActionButton)findViewById(R.id.action_image_camera);
		button.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View arg0)
				{
					fab.collapse();
					// Capture needs both camera and storage permission; a grant arrives in
					// onRequestPermissionsResult under IMAGE_PICK_CAMERA.
					if (Preferences.hasCameraApp(context) &&
						AndroidUtils.requestPermissions(context,
														new String[] { Manifest.permission.CAMERA,
															Manifest.permission.WRITE_EXTERNAL_STORAGE},
														IMAGE_PICK_CAMERA)) {
						startCameraCapture();
					}
				}
			});

		button = (FloatingActionButton)findViewById(R.id.action_image_link);
		button.setVisibility(View.VISIBLE);
		
		button.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View arg0)
				{
					fab.collapse();
					Bundle bundle = new Bundle();
					String linkPath = "";
					// The dialog is prefilled with the current side's path only when that side is
					// already a link, so a local file path never appears as a link. The entered
					// link is stored with isLink true.
					if (viewPager.getCurrentItem() == 0) {
						linkPath = obverseIsLink ? obversePath : "";
					} else {
						linkPath = reverseIsLink ? reversePath : "";
					}
					bundle.putString("link_path", linkPath);
					PhotoLinkDialog dialog = new PhotoLinkDialog();
					dialog.setArguments(bundle);
					dialog.contentListener = new PhotoLinkDialog.OnContentProvidedListener() {
						@Override
						public void onContentProvided(DialogInterface dialog, Bundle bundle) {
							String linkPath = bundle.getString("link_path");
							setImage(linkPath, false, true);
						}
					};
					dialog.show(getSupportFragmentManager(), PhotoLinkDialog.dialogTag);
				}
			});

		button = (FloatingActionButton)findViewById(R.id.action_image_clear);
		button.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View arg0)
				{
					fab.collapse();
					// Clearing stores a null path and marks the side changed, so the result bundle
					// carries a null path for it.
					setImage(null, false, false);
				}
			});
	}

	@Override
	public void onDestroy()
	{
		// Destroy the AdView.
		if( adView != null )
			adView.destroy();
		super.onDestroy();
	}

    @Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
        int id = item.getItemId();

        if (id == android.R.id.home) {
            confirmAndExit();
            return true;
        }

		return super.onOptionsItemSelected(item);
	}
	
	@Override
	public void onPause()
	{
		super.onPause();
		if( adView != null )
			adView.pause();
		// Balances the registerReceiver call in onResume; both run only when the receiver was
		// created.
		if( connectivityReceiver != null )
            unregisterReceiver(connectivityReceiver);
	}

    @Override
	public void onRequestPermissionsResult(int requestCode,
										   String[] permissions,
										   int[] grantResults)
	{

		switch (requestCode) {
		case IMAGE_PICK_FILE:
			// Only the first grant result is checked; on a grant the action the user pressed is
			// started.
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                startGalleryPick();
            }
            break;
			
		case IMAGE_PICK_CAMERA:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                startCameraCapture();
            }
			
            break;
			
		default:
			break;
		}
	}

   @Override
	public void onResume() {
		super.onResume();

		if (connectivityReceiver != null) {
            registerReceiver(connectivityReceiver, connectivityFilter);
        }
		if (adView != null)	adView.resume();
	}

    @Override
	protected void onSaveInstanceState(Bundle outState) {
		outState.putString(IMAGE_OBVERSE, obversePath);
		outState.putBoolean(IMAGE_OBVERSE_LINK, obverseIsLink);
        outState.putString(IMAGE_REVERSE, reversePath);
		outState.putBoolean(IMAGE_REVERSE_LINK, reverseIsLink);
        // Stored as the 0-based pager index; onCreate adds 1 when reading it back.
        outState.putInt(IMAGE_POSITION, viewPager.getCurrentItem());
		outState.putBoolean(RESULT_TAG_OBVERSE, obverseChanged);
		outState.putBoolean(RESULT_TAG_REVERSE, reverseChanged);
		outState.putBoolean(RESULT_TAG_OBV_LINK, obverseLinkChanged);
		outState.putBoolean(RESULT_TAG_REV_LINK, reverseLinkChanged);
		super.onSaveInstanceState(outState);

		FileUtils.logDebug("Saved: " + outState.toString());
	}

	private void confirmAndExit() {

        // Changed sides are logged, then the user decides whether to keep the edits; with no
        // change the activity closes at once.
        if (obverseChanged || reverseChanged) {

            if (obverseChanged)
            	FileUtils.logDebug("RESULT_COIN_OBVERSE");
                	
            if (reverseChanged)
            	FileUtils.logDebug("RESULT_COIN_REVERSE");
            		
            ConfirmDialogFragment dlg = new ConfirmDialogFragment();
            dlg.setContentFromResources(R.string.app_name, R.string.save_changes, R.drawable.ic_launcher, getResources());
            dlg.contentListener = new ConfirmDialogFragment.OnContentProvidedListener() {
                @Override
                public void onContentProvided(DialogInterface dialog, Bundle bundle) {
                    // Confirming copies camera-produced images into the photo directory before
                    // finishing. saveImage rewrites the path, so the result points at the
                    // permanent file instead of the temp one.
                    if(obverseChanged && obverseLinkChanged) saveImage(true);
                    if(reverseChanged && reverseLinkChanged) saveImage(false);
					finish();
				}
            };
            dlg.secondaryListener = new ConfirmDialogFragment.OnContentProvidedListener() {
                @Override
                public void onContentProvided(DialogInterface dialog, Bundle bundle) {
                    // Declining clears the changed flags so finish() sets no result and the edits
                    // are dropped.
                    obverseChanged = false;
                    reverseChanged = false;
					finish();
				}
            };
            dlg.show(getSupportFragmentManager(), "qry");
        } else {
        	finish();
        }
	}

	private void loadAd() {

	    // setupAd runs once to find the view and attach its listener; after that, each
	    // connectivity change requests a new ad or hides the view, depending on adMobEnabled.
	    if (settings.showHints && NetworkUtils.isNetworkAvailable(this)) {
            if (adView == null) {
                setupAd();
            }
			if( adPolicy.adMobEnabled )
			{
				FileUtils.logDebug("showAd: adMob");
				adView.setVisibility(View.VISIBLE);
				PublisherAdRequest adRequest = new PublisherAdRequest.Builder().build();
				adView.loadAd(adRequest);
			}
			else
			{
				adView.setVisibility(View.GONE);
			}
		}
	}

	private void processImageFile(File file) {

		LoadImageTask task = new LoadImageTask(this, file);
		task.execute();
	}

	private void saveImage(boolean isObverse) {

		// If the source file is gone, the path is left as it was and nothing is copied.
		File source = new File(isObverse ? obversePath : reversePath);
		if (!source.exists()) {
			return;
		}

		// The name depends only on the side letter and the coin id, so each coin keeps one file
		// per side; the old file is deleted first and then overwritten.
		String path = FileUtils.nameWithId(isObverse ? "o" : "r", coinId) + ".jpg";
		File destination = new File(imageDir, path);
		FileUtils.deleteFile(destination);
		if (isObverse) {
			obversePath = destination.getAbsolutePath();
		} else {
			reversePath = destination.getAbsolutePath();
		}

		try {
			FileUtils.copyFile(source, destination);
		} catch (IOException e) {
			e.printStackTrace();
		}
		// The same file name is reused for new content, so the cached image for it is dropped.
		ImageUtils.invalidateCache(this, destination);
	}

	private void setImage(String path, boolean isCamera, boolean isLink) {

		// The target side is read from the pager when this is called, not when the image source
		// was chosen.
		if (viewPager.getCurrentItem() == 0) {
			obversePath = path;
			obverseChanged = true;
			// isCamera is stored in the *LinkChanged flag, which confirmAndExit uses to decide
			// whether to copy the file on save.
			obverseLinkChanged = isCamera;
			obverseIsLink = isLink;
			obverseFragment.setImage(this, path, obverseIsLink);

		} else {
			reversePath = path;
			reverseChanged = true;
			reverseLinkChanged = isCamera;
			reverseIsLink = isLink;
			reverseFragment.setImage(this, path, reverseIsLink);
		}
	}
	
	private void setupAd() {
	    
	    adView = (PublisherAdView)findViewById(R.id.adView);
	    
	    // show only if local settings and network settings exist
		boolean adsAllowed = NetworkUtils.isNetworkAvailable(this);
		// Starts visible only when hints, the network and AdMob are all enabled; the listener then
		// hides the view on a failed load and shows it again on success while those settings still
		// allow it.
		adView.setVisibility(settings.showHints && adsAllowed && adPolicy.adMobEnabled ? View.VISIBLE : View.GONE);

		adView.setAdListener(new AdListener() {
		        @Override
		        public void onAdFailedToLoad(int errorCode) {

		    		adView.setVisibility(View.GONE);

		            super.onAdFailedToLoad(errorCode);
		        }

                @Override
                public void onAdLoaded() {

                    if (settings.showHints && adPolicy.adMobEnabled) {
                        adView.setVisibility(View.VISIBLE);
                    }

                    super.onAdLoaded();
                }
            });
	}

	/**
	 * Static, holding the activity only through a WeakReference, so a task that outlives the
	 * activity does not keep it alive. getImages returns null once the activity is gone or
	 * finishing, and each phase then returns early.
	 */
	private static class LoadImageTask extends AsyncTask<Void, Void, Void> {

		private WeakReference<EditCoinImages> imagesRef;
		private String errorMessage = "";
		private File outputFile;
		private File sourceFile;
		private boolean isObverse;

	    LoadImageTask(EditCoinImages activity, File file) {

	        imagesRef = new WeakReference<>(activity);
        	sourceFile = file;
	    }

		@Override
	    protected Void doInBackground(Void... params) {

            EditCoinImages activity = getImages();
            if (activity == null) return null;

	        // copy to temporary file
			outputFile = FileUtils.getTempImageFile(activity, isObverse ? "o" : "r");
			FileUtils.deleteFile(outputFile);
			try {
				if (activity.storageAvailable) {
					// Size mode 0 copies the file unchanged; any other mode decodes a sampled
					// bitmap at icon size, saves a scaled copy and recycles the decoded bitmap.
					if (activity.settings.sizeMode == 0) {
						FileUtils.copyFile(sourceFile, outputFile);
					} else {
						int iconSize = activity.settings.getIconSize();
						Bitmap original = ImageUtils.decodeSampledBitmap(sourceFile.getAbsolutePath(), iconSize, iconSize);
						ImageUtils.saveScaledBitmap(original, outputFile, iconSize, iconSize);
						if (original != null) {
							original.recycle();
						}
					}
				}
			} catch (IOException e) {
				e.printStackTrace();
				// The message makes onPostExecute show a toast instead of setting the image.
				errorMessage = e.getMessage();
			}
			// The camera's temp file is removed whether or not the copy succeeded.
			FileUtils.deleteFile(sourceFile);
			
		    return null;
	    }
	    
		@Override
	    protected void onPreExecute() {

	        super.onPreExecute();

            EditCoinImages activity = getImages();
            if (activity == null) return;

			isObverse = (activity.viewPager.getCurrentItem() == 0);
	    }
	    
		@Override
	    protected void onPostExecute(Void result) {
	        super.onPostExecute(result);

            EditCoinImages activity = getImages();
            if (activity == null) return;

			if (!errorMessage.isEmpty()) {
                ToastUtil.showToast(activity, errorMessage,
						Toast.LENGTH_SHORT);
			} else {
				// Reports isCamera true so that confirmAndExit copies the temp output into the
				// photo directory on save.
				if (activity.storageAvailable && outputFile != null && outputFile.exists()) {
					activity.setImage(outputFile.getAbsolutePath(), true /*isCamera*/, false /*isLink*/);
				}
			}
	    }

	    private EditCoinImages getImages() {
	        EditCoinImages activity = imagesRef.get();
            if (activity == null || activity.isFinishing()) {
                return null;
            }

            return activity;
        }
	}

	private class CoinImagePagerAdapter extends FragmentPagerAdapter {

		CoinImagePagerAdapter(FragmentManager fm) {
			// Only the visible page's fragment is resumed; the other page stays started.
			super(fm, FragmentPagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
		}

		@Override
		public int getCount() {
			// Page 0 is the obverse and page 1 the reverse, matching every getCurrentItem() == 0
			// test in this class.
			return 2;
		}

		@Override
		public CharSequence getPageTitle(int position) {

			return getString(position == 0 ? R.string.text_coin_obverse : R.string.text_coin_reverse);
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			// super.instantiateItem returns a fragment the FragmentManager already holds, for
			// example after recreation, without calling getItem. The field is then pointed at that
			// instance and loaded with the current path, so later setImage calls update the
			// fragment on screen.
			CoinImageFragment fragment = (CoinImageFragment) super.instantiateItem(container, position);
			if (position == 0) {
				if (fragment != obverseFragment) {
					obverseFragment = fragment;
					fragment.setImage(EditCoinImages.this, obversePath, obverseIsLink);
				}
			} else if (fragment != reverseFragment) {
				reverseFragment = fragment;
				fragment.setImage(EditCoinImages.this, reversePath, reverseIsLink);
			}
			return fragment;
		}

		@Override
		public Fragment getItem(int position) {
			// Called only when the FragmentManager has no fragment for the position, so it hands
			// out the instances created in onCreate.
			if (position == 0) {
				return obverseFragment;
			} else {
				return reverseFragment;
			}
		}
	}

	private void startCameraCapture () {

		Intent callCameraApplicationIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        File file = FileUtils.getTempImageFile(this, "");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            callCameraApplicationIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            Uri photoURI = FileProvider.getUriForFile(this, "com.lormetix.coincollectionmanager.provider", file);
            callCameraApplicationIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI);
        } else {
            callCameraApplicationIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(file));
        }

        // The result returns to onActivityResult under IMAGE_PICK_CAMERA, which looks for the same
        // temp file.
        startActivityForResult(callCameraApplicationIntent, IMAGE_PICK_CAMERA);
	}

	private void startGalleryPick () {

		// The in-app file dialog opens at the default photos path and passes the chosen path
		// straight to setImage. The system picker instead returns a URI to onActivityResult under
		// IMAGE_PICK_FILE.
		if( settings.customPhotoSelector ) {
            OpenFileConfig.Builder builder = OpenFileConfig.newBuilder();

			builder.setPathAndTitle(settings.defaultPhotosPath);
			builder.setShowThumbnails(false);
			builder.setShowHidden(false);
			builder.setAllowCreate(false);
			builder.setMode(2);
			OpenFileConfig config = builder.build();

			final FileOpenDialog dialog = new FileOpenDialog();
			dialog.setConfig(config);
			dialog.enableDetailedView();
			dialog.setListener(path -> setImage(path, false, false));
			if (settings.themeMode == 1) {
                dialog.setRowBackgroundResource(R.drawable.list_common_selector_light);
            } else {
                dialog.setRowBackgroundResource(R.drawable.list_common_selector_dark);
            }

			dialog.show(getSupportFragmentManager(), "tag");
		} else {
            Intent intent = new Intent(Intent.ACTION_PICK);
            intent.setType("image/*");
            // This replaces ACTION_PICK, so the intent is sent as ACTION_GET_CONTENT for any image
            // type.
            intent.setAction(Intent.ACTION_GET_CONTENT);
            startActivityForResult(intent, IMAGE_PICK_FILE);
		}

	}
}
