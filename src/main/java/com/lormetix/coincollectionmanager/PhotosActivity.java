/*
 * Shows a coin's obverse, reverse and any extra photos as swipeable pages, and lets the user
 * replace, link, crop, clear or add them before returning the edited list to the caller. Photos
 * come from the launching intent and the "photo" table, and are held in a PhotoList whose slots 0
 * and 1 are always the two faces. The floating menu, dialogs and camera, gallery and crop results
 * all end in setPicture, either directly or through ImageSaveTask, which copies or scales a file
 * into a per-page temp file first. On exit, confirmExit can move temp files into the photo
 * directory, and finish() hands the list back with RESULT_OK only when something changed. Ads load
 * only when hints are on, and a connectivity receiver retries them.
 */
package com.lormetix.coincollectionmanager;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.viewpager.widget.ViewPager;

import com.lormetix.common.AdConfig;
import com.lormetix.common.AndroidUtils;
import com.lormetix.common.ConfirmDialogFragment;
import com.lormetix.common.FileUtils;
import com.lormetix.common.ImageUtils;
import com.lormetix.common.NetworkUtils;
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

public class PhotosActivity extends AppCompatActivity {

	/**
	 * Bundle key read for the selected page on restore; onSaveInstanceState does not write it, so
	 * a restored activity gets 0 and keeps the pager's default page.
	 */
	private static final String KEY_POS = "position_image";
	/**
	 * Index of the page on screen. It is updated by the page listener and by setPicture and
	 * addPhoto, and it chooses which item the menu actions and ImageSaveTask change.
	 */
	private int currentPage;
	private static final String KEY_RESULT = "result_tag";
	private Preferences settings;

	private ViewPager viewPager;
	private PicturesPagerAdapter pagerAdapter;
	private LinearLayout dotsLayout;
	private boolean largeScreen;
	/**
	 * True only when external storage is mounted. When it is false, ImageSaveTask writes no temp
	 * file and setPicture is never called for camera or crop results.
	 */
	private boolean resizeImages;

	/**
	 * Set by every edit. It decides whether exit asks to save and whether finish() returns a
	 * result.
	 */
	private boolean hasChanges = false;
	/**
	 * Set by saveTempPictures when a copy throws, and it keeps confirmExit from finishing.
	 */
	private boolean saveFailed = false;

	private PhotoList photos;
	/**
	 * Snapshot taken at first load. finish() uses it to carry the database ids back onto the
	 * edited list.
	 */
	private PhotoList originalPhotos;

	private long coinId;
	private static final String KEY_ID = "id";
	private static final String KEY_PICTURES = "pictures_paths";
	private static final String KEY_PICTURES_ = KEY_PICTURES + "_";

	private static final int REQUEST_READ_EXTERNAL_STORAGE = 101;
	private static final int REQUEST_CAMERA = 102;
	/**
	 * Package-visible, unlike the other request codes.
	 */
	static final int REQUEST_CROP_PICTURE = 103;

	private BroadcastReceiver connectivityReceiver;
	private IntentFilter connectivityFilter;

	private PublisherAdView adView;
	private AdConfig adConfig;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Locale and theme are applied before super.onCreate and setContentView, so the layout
		// inflates with them.
		settings = Preferences.getInstance();
		settings.refreshLocale(this);
		settings.applyTheme(this);

		adConfig = AdConfig.getInstance();
		// The receiver exists only when hints are shown. onResume and onPause register and
		// unregister it only when it is non-null.
		if (settings.showHints) {
			connectivityFilter = new IntentFilter();
			connectivityFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
			connectivityReceiver = new BroadcastReceiver() {
				@Override
				public void onReceive(Context context, Intent intent) {
					String action = intent.getAction();
					if (action != null && action.equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
						// Request ads loading
						loadAd();

					}
				}

			};
		}

		super.onCreate(savedInstanceState);

		AndroidUtils.setOrientationMode(this, settings.orientationMode);
		setContentView(R.layout.edit_coin_image_view);

		resizeImages = FileUtils.isExternalStorageMounted();
		largeScreen = isLargeScreen(this);

		Intent receiveIntent = getIntent();
		Bundle dialogParams = receiveIntent.getExtras();
		int selectedPos;
		// A restore takes the lists and flags from the bundle. A fresh start builds them from the
		// intent and the database.
		if (savedInstanceState != null) {
			selectedPos = savedInstanceState.getInt(KEY_POS);
			photos = savedInstanceState.getParcelable(KEY_PICTURES);
			originalPhotos = savedInstanceState.getParcelable(KEY_PICTURES_);
			coinId = savedInstanceState.getLong(KEY_ID);
			hasChanges = savedInstanceState.getBoolean(KEY_RESULT);
		} else {
			coinId = dialogParams.getLong("_id");
			// start_page is 1-based and defaults to 1. Only 1 and 2 move the pager, to page 0 or
			// 1; the check is further down.
			selectedPos = receiveIntent.getIntExtra("start_page", 1);

			hasChanges = false;
			// Extra photos come from the table first. The two inserts at index 0 and 1 then push
			// them to index 2 and up, so slot 0 is the obverse and slot 1 the reverse.
			photos = ((PhotoTable)Database.getInstance(this).findTable("photo")).listPhotos(coinId);
			photos.insert(new PhotoItem(0L,  coinId, dialogParams.getString("obverse"), dialogParams.getBoolean("obverse_is_link"), getString(R.string.text_coin_obverse)), 0);
			photos.insert(new PhotoItem(0L,  coinId, dialogParams.getString("reverse"), dialogParams.getBoolean("reverse_is_link"), getString(R.string.text_coin_reverse)), 1);
			// The copy is taken before any edit, so later changes to photos do not reach it
			// through shared items.
			originalPhotos = photos.copy();
			// Clears leftover "o", "r" and "d" temp images from an earlier session.
			deleteTempFiles();
		}

		// Setup new toolbar
		Preferences.setupToolbar(this, dialogParams.getString("title"), dialogParams.getString("subtitle"), false);

		viewPager = findViewById(R.id.pager);
		pagerAdapter = new PicturesPagerAdapter(getSupportFragmentManager());
		viewPager.setAdapter(pagerAdapter);

		dotsLayout = findViewById(R.id.viewPagerCountDots);
		// Adds one dot per page, so dot index i matches page i. removeDot and updateDotColors rely
		// on this.
		for (int i = 0; i < pagerAdapter.getCount(); i++) {
			addDot();
		}
		updateDotColors();

		viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageScrollStateChanged(int arg0) {
			}

			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2) {
			}

			@Override
			public void onPageSelected(int position) {
				FileUtils.logDebug("onPageSelected, position = " + position);
				currentPage = position;
				updateDotColors();
			}
		});

		TabLayout tabs = findViewById(R.id.tabs);
		if (tabs != null) {
			tabs.setupWithViewPager(viewPager);
		}

		// For example, start_page 2 shows the reverse (page 1). A value of 0 or 3 leaves the pager
		// on page 0.
		if (selectedPos > 0 && selectedPos < 3) {
			viewPager.setCurrentItem(selectedPos - 1);
		}

		// Additional actions for Floating Action Button
		final FloatingActionsMenu menu = findViewById(R.id.fab);
		final PhotosActivity activity = this;
		FloatingActionButton getImageFromGallery = findViewById(R.id.action_image_gallery);
		getImageFromGallery.setOnClickListener(view -> {
			menu.collapse();
			// If the permission call returns false, no picker opens here.
			// onRequestPermissionsResult opens it once the user grants the permission.
			if (Preferences.hasPickImageApp(activity) &&
					AndroidUtils.requestPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE, REQUEST_READ_EXTERNAL_STORAGE)) {
				pickImage();
			}
		});

		FloatingActionButton getImageFromCamera = findViewById(R.id.action_image_camera);
		getImageFromCamera.setOnClickListener(view -> {
			menu.collapse();
			if (Preferences.hasCameraApp(activity) &&
					AndroidUtils.requestPermissions(activity, new String[]{Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE}, REQUEST_CAMERA)) {
				takePhoto();
			}
		});

		FloatingActionButton getImageFromLink = findViewById(R.id.action_image_link);
		getImageFromLink.setVisibility(View.VISIBLE);
		getImageFromLink.setOnClickListener(view -> {
			menu.collapse();

			Bundle args = new Bundle();
			int tabPos = viewPager.getCurrentItem();
			PhotoItem item = photos.get(tabPos);
			// Pre-fills the dialog only when the current page already holds a link. A local file
			// path is not offered as a link.
			args.putString("link_path", item.isLink ? item.file : "");
			PhotoLinkDialog dialog = new PhotoLinkDialog();
			dialog.setArguments(args);
			// The dialog result is stored as a link, not a local file.
			dialog.contentListener = (dialog1, args1) -> setPicture(args1.getString("link_path"), true);
			dialog.show(getSupportFragmentManager(), PhotoLinkDialog.dialogTag);
		});

		FloatingActionButton resetImage = findViewById(R.id.action_image_clear);
		resetImage.setOnClickListener(view -> {
			menu.collapse();
			// A null path makes setPicture clear the page: the face slots are emptied, and extra
			// pages are removed.
			setPicture(null, false);
		});

		FloatingActionButton cropImage = findViewById(R.id.action_image_crop);
		cropImage.setOnClickListener(view -> {
			menu.collapse();
			cropPhoto();
		});

		menu.setOnFloatingActionsMenuUpdateListener(new FloatingActionsMenu.OnFloatingActionsMenuUpdateListener() {
			@Override
			public void onMenuExpanded() {
				// Assumes the crop button is the menu's third child. It is shown only when the
				// current page has a link or a local file that exists, the same test cropPhoto
				// applies.
				View cropImage = menu.getChildAt(2);
				cropImage.setVisibility(View.GONE);
				PhotoItem item = photos.get(currentPage);
				if (!TextUtils.isEmpty(item.file) && (item.isLink || new File(item.file).exists())) {
					cropImage.setVisibility(View.VISIBLE);
				} else {
					cropImage.setVisibility(View.GONE);
				}
			}

			@Override
			public void onMenuCollapsed() {
			}
		});
	}
	
	@Override
	public boolean onCreateOptionsMenu(@NonNull Menu menu) {
		getMenuInflater().inflate(R.menu.new_tab, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			confirmExit();
			return true;
		case R.id.action_image_new:
			addPhoto();
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}

	/**
	 * Called to indicate the result of a permission request
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
		switch (requestCode) {
		case REQUEST_READ_EXTERNAL_STORAGE:
			// Checks only the first result. For REQUEST_CAMERA that is the CAMERA permission, so
			// the result for write storage is not looked at.
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				pickImage();
			}
			break;
		case REQUEST_CAMERA:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				takePhoto();
			}
			break;
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// Both lists are stored as Parcelables so edits and the original ids survive recreation.
		outState.putParcelable(KEY_PICTURES, photos);
		outState.putParcelable(KEY_PICTURES_, originalPhotos);
		outState.putLong(KEY_ID, coinId);
		outState.putBoolean(KEY_RESULT, hasChanges);
		super.onSaveInstanceState(outState);
		FileUtils.logDebug("Saved: " + outState.toString());
	}
	
	@Override
	public void finish() {
		// With no changes, no result is set and the caller gets the default cancel.
		if (hasChanges) {
			// For example, if the original list had 4 items and the user removed one extra page so
			// photos has 3, a fourth blank item with the original id is appended. The caller can
			// then tell that slot was emptied. Items that still exist get back their original id
			// and coinId by position.
			for (int i = 0; i < originalPhotos.size(); i++) {
				PhotoItem item = originalPhotos.items.get(i);
				if (photos.size() <= i) {
					photos.add(new PhotoItem(item.id, item.coinId, "", false,  ""));
				} else {
					photos.get(i).id = item.id;
					photos.get(i).coinId = item.coinId;
				}
			}

			Intent result = new Intent();

			Bundle carrier = new Bundle();
			carrier.putLong("_id", coinId);
			carrier.putParcelable("pictures_paths", photos);

			result.putExtras(carrier);
			
			// Temp files are deleted only here and at a fresh start. Edited pages that still point
			// at ".tmp" files were either moved by saveTempPictures or are discarded.
			deleteTempFiles();
			setResult(RESULT_OK, result);
		}
		super.finish();
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
		case REQUEST_READ_EXTERNAL_STORAGE:
			if (resultCode == RESULT_OK) {
				Uri resultUri = data.getData();
		        // A gallery pick stores the resolved path as is. Unlike camera and crop results,
		        // it is not copied into a temp file.
		        setPicture(UriUtils.getPath(this, resultUri), false);
			} 
			break;
		case REQUEST_CAMERA:
			if (resultCode == RESULT_OK) {
				// The camera wrote to the shared "" temp file that takePhoto passed as
				// EXTRA_OUTPUT. ImageSaveTask copies it into the page's file and then deletes it.
				File imageFile = FileUtils.getTempImageFile(this, "");
				if (imageFile.exists()) {
					loadFromFile(imageFile);
				}
			} 
			break;

		case REQUEST_CROP_PICTURE:
			if (resultCode == RESULT_OK) {
				Uri resultUri = data.getData();
				if (resultUri != null) {
					String path = resultUri.getPath();
					if (path != null) {
						// The cropped image goes through ImageSaveTask too, which deletes this
						// file after copying or scaling it.
						loadFromFile(new File(path));
					}
				}
			}
			break;
		}
	}

	@Override
	public void onBackPressed() {
		confirmExit();
	}

	@Override
	public void onPause() {
		super.onPause();
		if (adView != null)
			adView.pause();
		if (connectivityReceiver != null)
			unregisterReceiver(connectivityReceiver);

	}

	@Override
	public void onResume() {
		super.onResume();
		if (connectivityReceiver != null)
			registerReceiver(connectivityReceiver, connectivityFilter);
		if (adView != null)
			adView.resume();
	}

	@Override
	public void onDestroy() {
		if (adView != null)
			adView.destroy();
		super.onDestroy();
	}

	private static boolean isLargeScreen(Context context) {
		// Masks out the size bits of screenLayout. Only XLARGE passes the check, so LARGE screens
		// get the small dots.
		return (context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK)
				>= Configuration.SCREENLAYOUT_SIZE_XLARGE;
	}

	private File pictureFile(Context context, int index) {
		// The obverse and reverse reuse fixed temp names. Every extra page gets a newly created
		// "d" temp file, so two extras never share one file.
		if (index == 0) {
			return FileUtils.getTempImageFile(context, "o");
		} else if (index == 1) {
			return FileUtils.getTempImageFile(context, "r");
		}
		return FileUtils.createTempImageFile(context, "d");
	}

	private void deleteTempFiles() {
		FileUtils.deleteFile(FileUtils.getTempImageFile(this, "o"));
		FileUtils.deleteFile(FileUtils.getTempImageFile(this, "r"));
		FileUtils.deleteFile(FileUtils.getTempImageFile(this, "d"));
	}

	private void takePhoto() {
		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		File targetFile = FileUtils.getTempImageFile(this, "");
		if (Build.VERSION.SDK_INT >= 24) {
			intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
			Uri contentUri = FileProvider.getUriForFile(this, "com.lormetix.coincollectionmanager.provider", targetFile);
			intent.putExtra(MediaStore.EXTRA_OUTPUT, contentUri);
		} else {
			intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(targetFile));
		}
		startActivityForResult(intent, REQUEST_CAMERA);
	}

	private void pickImage() {
		// Both branches end in setPicture: the custom dialog calls it from its listener, and the
		// system picker through onActivityResult.
		if (settings.customPhotoSelector) {
			final OpenFileConfig.Builder builder = OpenFileConfig.newBuilder();
			builder.setPathAndTitle(settings.defaultPhotosPath);
			builder.setShowHidden(false);
			builder.setShowThumbnails(false);
			builder.setMultiSelect(false);
			builder.setMode(2);
			OpenFileConfig config = builder.build();

			FileOpenDialog dialog = new FileOpenDialog();
			dialog.setConfig(config);
			dialog.enableDetailedView();
			dialog.setListener(path -> setPicture(path, false));
			if (settings.themeMode == 1) {
				dialog.setRowBackgroundResource(R.drawable.list_common_selector_light);
			} else {
				dialog.setRowBackgroundResource(R.drawable.list_common_selector_dark);
			}
			dialog.show(getSupportFragmentManager(), "tag");
		} else {
			Intent intent = new Intent(Intent.ACTION_PICK);
			intent.setType("image/*");
			// The action set here replaces ACTION_PICK, so the intent is sent as
			// ACTION_GET_CONTENT for any image type.
			intent.setAction(Intent.ACTION_GET_CONTENT);
			startActivityForResult(intent, REQUEST_READ_EXTERNAL_STORAGE);
		}
	}

	private void cropPhoto() {
		PhotoItem item = photos.get(currentPage);
		String filePath = item.file;
		if (!TextUtils.isEmpty(filePath) && (item.isLink || new File(filePath).exists())) {
			// A linked image is first downloaded into this page's temp file, so the crop screen
			// gets a local path. If the download fails, nothing happens and no message is shown.
			if (item.isLink) {
				File destPath = pictureFile(this, currentPage);
				if (ImageUtils.saveUrlToFile(this, destPath, filePath)) {
					filePath = destPath.getAbsolutePath();
				} else {
					return;
				}
			}
			Intent intent = new Intent(this, CropImageActivity.class);
			intent.putExtra("picture_path", filePath);
			startActivityForResult(intent, REQUEST_CROP_PICTURE);
		}
	}

	private void setPicture(String filePath, boolean isLink) {
		// Marked as changed even when the page ends up the same as before.
		hasChanges = true;
		if (filePath == null) {
			// Pages 0 and 1 are emptied in place so the two face slots stay. Higher pages are
			// removed from the list together with their dot.
			if (currentPage < 2) {
				photos.clearItem(currentPage);
			} else if (photos.size() >= currentPage) {
				photos.items.remove(currentPage);
				removeDot(currentPage);
				if (currentPage > photos.size()) {
					currentPage = photos.size();
				}
			}
		} else {
			PhotoItem item = photos.get(currentPage);
			item.file = filePath;
			item.isLink = isLink;
		}

		if (pagerAdapter != null) {
			// Detaching and reattaching makes the pager rebuild its pages from the adapter, so the
			// edited item is shown. setCurrentItem then brings back the page index held in
			// currentPage.
			viewPager.setAdapter(null);
			pagerAdapter.notifyDataSetChanged();
			viewPager.setAdapter(pagerAdapter);
			viewPager.setCurrentItem(currentPage);
			updateDotColors();
		}
	}

	private void addPhoto() {
		FloatingActionsMenu menu = findViewById(R.id.fab);
		menu.collapse();
		hasChanges = true;
		// A new extra page starts with id 0 and no file. finish() fills in ids only by matching
		// position with originalPhotos.
		photos.add(new PhotoItem(0, coinId, "", false,  ""));

		currentPage = photos.size();
		addDot();
		if (pagerAdapter != null) {
			viewPager.setAdapter(null);
			pagerAdapter.notifyDataSetChanged();
			viewPager.setAdapter(pagerAdapter);
			viewPager.setCurrentItem(currentPage);
			updateDotColors();
		}
	}

	private void loadFromFile(File file) {
		new ImageSaveTask(this, file).execute();
	}

	private void setupAds() {
		adView = findViewById(R.id.adView);

		boolean isOnline = NetworkUtils.isNetworkAvailable(this);
		// The banner is shown only when hints are on, the device is online and AdMob is enabled.
		// The listener below hides it again if loading fails.
		adView.setVisibility(settings.showHints && isOnline && adConfig.adMobEnabled ? View.VISIBLE : View.GONE);

		adView.setAdListener(new AdListener() {
			@Override
			public void onAdFailedToLoad(int i) {
				// Called when an ad request failed. Code to be executed when an ad request fails.
				adView.setVisibility(View.GONE);
				super.onAdFailedToLoad(i);
			}

			@Override
			public void onAdLoaded() {
				// Called when an ad is received. Code to be executed when an ad finishes loading.
				if (settings.showHints && adConfig.adMobEnabled) {
					adView.setVisibility(View.VISIBLE);
				}
				super.onAdLoaded();
			}
		});

	}

	/**
	 * Called by the connectivity receiver. The ad view is set up lazily on the first call where
	 * hints are on and the network is up.
	 */
	private void loadAd() {
		if (settings.showHints
				&& NetworkUtils.isNetworkAvailable(this)) {
			if (adView == null)
				setupAds();

			// Create an ad request
			if (adConfig.adMobEnabled) {
				// Load an ad into the AdMob banner view
				FileUtils.logDebug("showAd: adMob");
				adView.setVisibility(View.VISIBLE);
				PublisherAdRequest adRequest = new PublisherAdRequest.Builder().build();
				adView.loadAd(adRequest);
			} else {
				adView.setVisibility(View.GONE);
			}
		}
	}

	private void confirmExit() {
		// Positive answer: temp pictures are saved and the screen closes only if every copy
		// succeeded. Negative answer: hasChanges is cleared so finish() returns no result.
		if (hasChanges) {
			ConfirmDialogFragment dialog = new ConfirmDialogFragment();
			dialog.setContentFromResources(R.string.app_name, R.string.save_changes, R.drawable.ic_launcher, getResources());
			dialog.contentListener = (dialog1, args) -> {
				saveTempPictures();
				if (!saveFailed) {
					finish();
				}
			};
			dialog.secondaryListener = (dialog12, args) -> {
				hasChanges = false;
				finish();
			};
			dialog.show(getSupportFragmentManager(), "qry");
		} else {
			finish();
		}
	}

	/**
	 * Only local ".tmp" files are moved into the photo directory. Names are built from the coin id
	 * and position: "o" for the obverse, "r" for the reverse, and "d" plus the index for extras.
	 * An existing target is deleted first. If the copy fails, the page keeps its temp path and
	 * saveFailed is set.
	 */
	private void saveTempPictures() {
		saveFailed = false;
		for (int i = 0; i < photos.size(); i++) {
			if (!photos.get(i).isLink) {
				String path = photos.get(i).file;
				String ext = FileUtils.getExtension(path);
				if (ext.equalsIgnoreCase("tmp")) {
					File imageFile = new File(path);
					if (imageFile.exists()) {
						// change file name
						String newFileName;
						if (i > 1) {
							newFileName = FileUtils.nameWithTwoIds("d", coinId, i) + ".jpg";
						} else {
							newFileName = "" + FileUtils.nameWithId(i == 0 ? "o" : "r", coinId) + ".jpg";
						}
						File photoDir = FileUtils.getPhotoDir(this);
						File desFile = new File(photoDir, newFileName);
						// If file previously exists
						FileUtils.deleteFile(desFile);
						try {
							FileUtils.copyFile(imageFile, desFile);
							photos.get(i).file = desFile.getAbsolutePath();
							FileUtils.deleteFile(imageFile);
						} catch (IOException e) {
							e.printStackTrace();
							saveFailed = true;
							ToastUtil.showToast(this, String.valueOf(e.getMessage()), Toast.LENGTH_SHORT);
						}
						// Runs whether or not the copy succeeded, so a stale cached image for the
						// target name is dropped in both cases.
						ImageUtils.invalidateCache(this, desFile);
					}
				}
			}
		}
	}

	private class PicturesPagerAdapter extends TabFragmentStateAdapter {

		PicturesPagerAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public int getCount() {
			// Page count follows the live list, so adding or removing items changes the pager
			// after the adapter is reattached in setPicture or addPhoto.
			return photos.size();
		}

		@Override
		public Fragment getItem(int i) {
			PhotoItem item = photos.get(i);
			return CoinImageFragment.newInstance(item.file, item.isLink);
		}

		@Override
		public CharSequence getPageTitle(int position) {
			if (position == 0)
				return getString(R.string.text_coin_obverse);
			else if (position == 1)
				return getString(R.string.text_coin_reverse);
			else
				return String.valueOf(position - 1);
		}
	}

	private void addDot() {
		TextView dotView = new TextView(this);
		AndroidUtils.setHtmlText(dotView, "&#8226;");
		// Dot text size is 30 on extra-large screens and 20 otherwise.
		dotView.setTextSize(largeScreen ? 30 : 20);
		dotsLayout.addView(dotView);
	}

	private void removeDot(int which) {
		dotsLayout.removeViewAt(which);
	}

	private void updateDotColors() {
		for (int i = 0; i < pagerAdapter.getCount(); i++) {
			TextView dot = (TextView) dotsLayout.getChildAt(i);
			if (i == currentPage) {
				// themeMode 0 uses the dark-scheme accent for the current page. Any other value
				// uses the light one.
				if (settings.themeMode == 0) {
					dot.setTextColor(ContextCompat.getColor(this, R.color.dark_scheme_accent));
				} else {
					dot.setTextColor(ContextCompat.getColor(this, R.color.light_scheme_accent));
				}
			} else {
				if (settings.themeMode == 0) {
					dot.setTextColor(ContextCompat.getColor(this, android.R.color.primary_text_light));
				} else {
					dot.setTextColor(ContextCompat.getColor(this, android.R.color.primary_text_dark));
				}
			}
		}
	}

	/**
	 * Copies or scales a picked file into the current page's temp file off the main thread, then
	 * sets it as the page's picture. The weak reference lets the activity be collected while the
	 * task runs.
	 */
	private static class ImageSaveTask extends AsyncTask<Void, Void, Void> {

		private WeakReference<PhotosActivity> activityRef;
		private File sourceFile, tempFile;
		private String errorMessage = "";

		@SuppressWarnings("SameParameterValue")
		ImageSaveTask(PhotosActivity activity, File sourceFile) {
			this.activityRef = new WeakReference<>(activity);
			this.sourceFile = sourceFile;
		}

		private PhotosActivity getActivity() {
			PhotosActivity activity = activityRef.get();
			// Treats a finishing activity like a collected one, so neither step touches an
			// activity that is closing.
			if (activity == null || activity.isFinishing()) return null;
			return activity;
		}

		@Override
		protected Void doInBackground(Void... params) {
			PhotosActivity activity = getActivity();
			if (activity == null) return null;

			// Reads currentPage when the task runs, not when it was started.
			tempFile = activity.pictureFile(activity, activity.currentPage);
			FileUtils.deleteFile(tempFile);
			try {
				if (activity.resizeImages) {
					// sizeMode 0 copies the file unchanged. Any other mode decodes a sampled
					// bitmap and saves it scaled to the icon size in both dimensions.
					boolean useOriginalSize = (activity.settings.sizeMode == 0);
					if (useOriginalSize) {
						FileUtils.copyFile(sourceFile, tempFile);
					} else {
						int targetSize = activity.settings.getIconSize();
						Bitmap bitmap = ImageUtils.decodeSampledBitmap(sourceFile.getAbsolutePath(), targetSize, targetSize);
						ImageUtils.saveScaledBitmap(bitmap, tempFile, targetSize, targetSize);
						if (bitmap != null) {
							bitmap.recycle();
						}
					}
				}
			} catch (IOException e) {
				e.printStackTrace();
				errorMessage = e.getMessage();
			}

			// The source is deleted in every case once the activity is still there, even when the
			// copy failed or resizeImages is false.
			FileUtils.deleteFile(sourceFile);
			return null;
		}

		@Override
		protected void onPostExecute(Void aVoid) {
			super.onPostExecute(aVoid);
			PhotosActivity activity = getActivity();
			if (activity == null) return;

			// A failure only shows a toast, and the page keeps its previous picture.
			if (errorMessage.isEmpty()) {
				if (activity.resizeImages && tempFile != null && tempFile.exists())
					activity.setPicture(tempFile.getAbsolutePath(), false);
			} else {
				ToastUtil.showToast(activity, errorMessage, Toast.LENGTH_SHORT);
			}
		}
	}

}
