/*
 * Lets the user view, replace or clear one item's picture and returns the resulting path to the
 * calling screen. A picture comes either from a file dialog or system picker, whose file is used
 * where it lies, or from the camera, whose shot a background task copies or downscales into a temp
 * file. Both routes end in setPicture, which marks the screen changed and redraws it. On leaving,
 * confirmExit asks whether to keep changes, saveImage copies a camera-made image into the photo
 * folder, and finish returns the id, path and two flags. Request codes 101 and 102 pair each
 * button's permission request with its activity result.
 */
package com.lormetix.coincollectionmanager;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MenuItem;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.FileProvider;

import com.lormetix.common.AdConfig;
import com.lormetix.common.AndroidUtils;
import com.lormetix.common.ConfirmDialogFragment;
import com.lormetix.common.FileUtils;
import com.lormetix.common.ImageUtils;
import com.lormetix.common.NetworkUtils;
import com.lormetix.common.TouchImageView;
import com.lormetix.common.UriUtils;
import com.lormetix.fileopenlib.FileOpenDialog;
import com.lormetix.fileopenlib.OpenFileConfig;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.doubleclick.PublisherAdRequest;
import com.google.android.gms.ads.doubleclick.PublisherAdView;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;

import net.i2p.android.ext.floatingactionbutton.FloatingActionButton;
import net.i2p.android.ext.floatingactionbutton.FloatingActionsMenu;

public class PhotoActivity extends AppCompatActivity {
	private boolean storageReady;
	private File photoDir;
	private long itemId;
	private String prefix;
	private String picturePath;
	/**
	 * changed means the picture differs from what the caller passed in; imageCopied means the
	 * current path is a temp copy made here that must be saved into photoDir before returning.
	 */
	private boolean changed = false;
	private boolean imageCopied = false;
	private boolean saveFailed = false;
	private Preferences settings;
	private PublisherAdView adView;
	private AdConfig adConfig;
	private IntentFilter connectivityFilter;
	private BroadcastReceiver connectivityReceiver;
	private TouchImageView photoView;

	private void clearPicture() {
		// An empty path still counts as a change, and refreshImage then shows no bitmap.
		this.setPicture("", false);
	}

	private void startCamera() {
		Intent intent = new Intent("android.media.action.IMAGE_CAPTURE");
		// The empty prefix gives the same temp file that onActivityResult later reads back for
		// request 102.
		File file = FileUtils.getTempImageFile((Context) this, "");
		if (Build.VERSION.SDK_INT >= 24) {
			// From API 24 a plain file URI can't be handed to another app, so a FileProvider
			// content URI is passed and flag 1 grants the camera app access to it.
			intent.setFlags(1);
			intent.putExtra("output", FileProvider.getUriForFile(this, "com.lormetix.coincollectionmanager.provider", file));
		}
		else {
			intent.putExtra("output", Uri.fromFile(file));
		}

		this.startActivityForResult(intent, 102);
	}

	/**
	 * With customPhotoSelector, the in-app file dialog applies the chosen path directly. Otherwise the
	 * system picker answers under request code 101.
	 */
	private void pickFromGallery() {
		if (this.settings.customPhotoSelector) {
			OpenFileConfig.Builder builder = OpenFileConfig.newBuilder();
			builder.setPathAndTitle(this.settings.defaultPhotosPath);
			builder.setShowHidden(false);
			builder.setMultiSelect(false);
			builder.setShowThumbnails(false);
			builder.setMode(2);
			OpenFileConfig config = builder.build();

			FileOpenDialog fileDialog = new FileOpenDialog();
			fileDialog.setConfig(config);
			fileDialog.enableDetailedView();
			// Files picked here are used in place, so isCopied is false and saveImage will not
			// copy them.
			fileDialog.setListener(path -> PhotoActivity.this.setPicture(path, false));
			if (this.settings.themeMode == 1) {
				fileDialog.setRowBackgroundResource(R.drawable.list_common_selector_light);
			}
			else {
				fileDialog.setRowBackgroundResource(R.drawable.list_common_selector_dark);
			}

			fileDialog.show(this.getSupportFragmentManager(), "tag");
		}
		else {
			Intent intent = new Intent("android.intent.action.PICK");
			intent.setType("image/*");
			// The action set here replaces the PICK action given to the constructor, so the picker
			// is opened with GET_CONTENT.
			intent.setAction("android.intent.action.GET_CONTENT");
			this.startActivityForResult(intent, 101);
		}
	}

	private void initAds() {
		this.adView = (PublisherAdView) this.findViewById(R.id.adView);
		boolean connected = NetworkUtils.isNetworkAvailable(this);
		// The view is shown only when hints are on, the network is up and ads are enabled; 0 shows
		// it and 8 removes it from layout.
		this.adView.setVisibility(this.settings.showHints && connected && this.adConfig.adMobEnabled ? 0 : 8);
		this.adView.setAdListener(new AdListener() {
			@Override
			public void onAdFailedToLoad(int errorCode) {
				// A failed load hides the view so no empty ad space remains.
				PhotoActivity.this.adView.setVisibility(8);
				super.onAdFailedToLoad(errorCode);
			}

			@Override
			public void onAdLoaded() {
				if (PhotoActivity.this.settings.showHints && PhotoActivity.this.adConfig.adMobEnabled) {
					PhotoActivity.this.adView.setVisibility(0);
				}

				super.onAdLoaded();
			}
		});
	}

	private void confirmExit() {
		if (this.changed) {
			ConfirmDialogFragment dialog = new ConfirmDialogFragment();
			dialog.setContentFromResources(R.string.app_name, R.string.save_changes, R.drawable.ic_launcher, this.getResources());
			dialog.contentListener = (d, which) -> {
				// Only a camera image held in a temp copy is saved; a picked file or a cleared
				// picture goes back as its path.
				if (PhotoActivity.this.changed && PhotoActivity.this.imageCopied) {
					PhotoActivity.this.saveImage();
				}

				// The screen stays open when the copy failed, so the user can try again or
				// discard.
				if (!PhotoActivity.this.saveFailed) {
					PhotoActivity.this.finish();
				}
			};
			dialog.secondaryListener = (d, which) -> {
				// Discarding clears changed first, so finish sets no result.
				PhotoActivity.this.changed = false;
				PhotoActivity.this.finish();
			};
			dialog.show(this.getSupportFragmentManager(), "qry");
		}
		else {
			this.finish();
		}
	}

	/**
	 * Copies the current picture into photoDir as prefix plus id with ".jpg", and points
	 * picturePath at the copy. Nothing happens if the source file is missing. If the copy fails,
	 * picturePath stays on the source and saveFailed is set.
	 */
	private void saveImage() {
		this.saveFailed = false;
		File sourceFile = new File(this.picturePath);
		if (sourceFile.exists()) {
			// The file name depends only on prefix and item id, so a new save for the same item
			// overwrites the old file, which is deleted first.
			String fileName = FileUtils.nameWithId(this.prefix, this.itemId) + ".jpg";
			File destFile = new File(this.photoDir, fileName);
			FileUtils.deleteFile(destFile);

			try {
				FileUtils.copyFile(sourceFile, destFile);
				this.picturePath = destFile.getAbsolutePath();
			}
			catch (IOException e) {
				e.printStackTrace();
				this.saveFailed = true;
				ToastUtil.showToast(this, String.valueOf(e.getMessage()), Toast.LENGTH_SHORT);
			}

			// The cache entry for the destination is dropped even when the copy failed.
			ImageUtils.invalidateCache(this, destFile);
		}
	}

	private void refreshImage() {
		if (this.photoView != null) {
			// Clearing the URI first forces the view to drop its current image before a new bitmap
			// is set.
			this.photoView.setImageURI((Uri) null);
			if (TextUtils.isEmpty(this.picturePath)) {
				this.photoView.setImageBitmap((Bitmap) null);
				this.photoView.setMaxZoom(1.0F);
			}
			else {
				File file = new File(this.picturePath);
				if (file.exists()) {
					// The picture is decoded at the icon size in both dimensions, and zoom up to
					// 3x is allowed only while a bitmap is shown.
					int size = this.settings.getIconSize();
					Bitmap bitmap = ImageUtils.decodeSampledBitmap(this.picturePath, size, size);
					this.photoView.setImageBitmap(bitmap);
					this.photoView.setMaxZoom(3.0F);
				}
				else {
					this.photoView.setImageBitmap((Bitmap) null);
					this.photoView.setMaxZoom(1.0F);
				}
			}
		}

	}

	private void loadAd() {
		if (this.settings.showHints && NetworkUtils.isNetworkAvailable(this)) {
			// The ad view is first set up here, when the connectivity receiver fires, not in
			// onCreate.
			if (this.adView == null) {
				this.initAds();
			}

			if (this.adConfig.adMobEnabled) {
				FileUtils.logDebug("showAd: adMob");
				this.adView.setVisibility(0);
				PublisherAdRequest adRequest = (new PublisherAdRequest.Builder()).build();
				this.adView.loadAd(adRequest);
			}
			else {
				this.adView.setVisibility(8);
			}
		}
	}

	@Override
	public void finish() {
		// A result is set only for a changed picture; otherwise the caller gets the default
		// cancelled result.
		if (this.changed) {
			Intent intent = new Intent();
			Bundle args = new Bundle();
			args.putLong("id", this.itemId);
			args.putString("picture_path", this.picturePath);
			args.putBoolean("result_tag", this.changed);
			// The two flags use the same keys as onSaveInstanceState, so a caller reads changed
			// from result_tag and imageCopied from result_tag_.
			args.putBoolean("result_tag_", this.imageCopied);
			intent.putExtras(args);
			this.setResult(-1, intent);
		}

		super.finish();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
			case 101:
				// -1 is the OK result; the picked content URI is turned into a file path before
				// use.
				if (resultCode == -1) {
					this.setPicture(UriUtils.getPath(this, data.getData()), false);
				}
				break;
			case 102:
				if (resultCode == -1) {
					File file = FileUtils.getTempImageFile((Context) this, "");
					if (file.exists()) {
						// The camera's temp file is not used directly; the task copies or scales
						// it into a prefix-named temp file and deletes it.
						this.processPicture(file);
					}
				}
		}

	}

	@Override
	public void onBackPressed() {
		this.confirmExit();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		this.settings = Preferences.getInstance();
		this.settings.refreshLocale(this);
		this.settings.applyTheme(this);
		this.adConfig = AdConfig.getInstance();
		// The receiver exists only when hints are on; onResume and onPause register and unregister
		// it only when it is non-null.
		if (this.settings.showHints) {
			this.connectivityFilter = new IntentFilter();
			this.connectivityFilter.addAction("android.net.conn.CONNECTIVITY_CHANGE");
			this.connectivityReceiver = new BroadcastReceiver() {
				@Override
				public void onReceive(Context context, Intent intent) {
					String action = intent.getAction();
					if (action != null && action.equals("android.net.conn.CONNECTIVITY_CHANGE")) {
						PhotoActivity.this.loadAd();
					}

				}
			};
		}

		// Settings, locale and theme are loaded before super.onCreate and setContentView run.
		super.onCreate(savedInstanceState);
		AndroidUtils.setOrientationMode(this, this.settings.orientationMode);
		this.setContentView(R.layout.edit_album_image_view);
		this.storageReady = FileUtils.isExternalStorageMounted();
		this.photoDir = FileUtils.getPhotoDir(this);
		Bundle args = this.getIntent().getExtras();
		// The launching intent must carry extras, since they are read without a null check.
		this.itemId = args.getLong("id");
		this.prefix = args.getString("prefix");
		// After recreation the saved path and flags win over the intent's, so an unsaved choice
		// survives rotation.
		if (savedInstanceState != null) {
			this.picturePath = savedInstanceState.getString("image_tag");
			this.changed = savedInstanceState.getBoolean("result_tag");
			this.imageCopied = savedInstanceState.getBoolean("result_tag_");
		}
		else {
			this.picturePath = args.getString("picture_path");
			this.changed = false;
			this.imageCopied = false;
		}

		String title = args.getString("title");
		String subtitle = args.getString("subtitle");
		Preferences.setupToolbar(this, title, subtitle, false);
		FloatingActionsMenu menu = (FloatingActionsMenu) this.findViewById(R.id.fab);
		FloatingActionButton imageLinkBtn = (FloatingActionButton) this.findViewById(R.id.action_image_gallery);
		imageLinkBtn.setOnClickListener(view -> {
			menu.collapse();
			// When permission is already granted the picker opens now; otherwise
			// onRequestPermissionsResult opens it for code 101 once the user grants it.
			if (Preferences.hasPickImageApp(PhotoActivity.this) && AndroidUtils.requestPermission(PhotoActivity.this, "android.permission.WRITE_EXTERNAL_STORAGE", 101)) {
				PhotoActivity.this.pickFromGallery();
			}

		});
		FloatingActionButton imageCameraBtn = (FloatingActionButton) this.findViewById(R.id.action_image_camera);
		imageCameraBtn.setOnClickListener(view -> {
			menu.collapse();
			if (Preferences.hasCameraApp(PhotoActivity.this) && AndroidUtils.requestPermissions(PhotoActivity.this, new String[]{"android.permission.CAMERA", "android.permission.WRITE_EXTERNAL_STORAGE"}, 102)) {
				PhotoActivity.this.startCamera();
			}

		});
		FloatingActionButton imageClearBtn = (FloatingActionButton) this.findViewById(R.id.action_image_clear);
		imageClearBtn.setOnClickListener(view -> {
			menu.collapse();
			PhotoActivity.this.clearPicture();
		});
		FloatingActionButton imageLinkBtn2 = (FloatingActionButton) this.findViewById(R.id.action_image_link);
		// The link and crop actions are hidden on this screen.
		imageLinkBtn2.setVisibility(8);
		FloatingActionButton imageCropBtn = (FloatingActionButton) this.findViewById(R.id.action_image_crop);
		imageCropBtn.setVisibility(8);
		this.photoView = (TouchImageView) this.findViewById(R.id.imagePhoto);
		// Only the path is shown here; it does not mark the picture as changed.
		this.showPicture(this, this.picturePath, false);
	}

	@Override
	public void onDestroy() {
		if (this.adView != null) {
			this.adView.destroy();
		}

		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Selecting this toolbar item goes through the same save-or-discard prompt as the back
		// key.
		if (item.getItemId() == 16908332) {
			this.confirmExit();
			return true;
		}
		else {
			return super.onOptionsItemSelected(item);
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		if (this.adView != null) {
			this.adView.pause();
		}

		if (this.connectivityReceiver != null) {
			this.unregisterReceiver(this.connectivityReceiver);
		}

	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
			case 101:
				// A result of 0 means granted; only the first permission is checked, including for
				// the camera request that asks for two.
				if (grantResults.length > 0 && grantResults[0] == 0) {
					this.pickFromGallery();
				}
				break;
			case 102:
				if (grantResults.length > 0 && grantResults[0] == 0) {
					this.startCamera();
				}
		}

	}

	@Override
	public void onResume() {
		super.onResume();
		if (this.connectivityReceiver != null) {
			this.registerReceiver(this.connectivityReceiver, this.connectivityFilter);
		}

		if (this.adView != null) {
			this.adView.resume();
		}

	}

	@Override
	protected void onSaveInstanceState(Bundle out) {
		// The path is stored under image_tag, not picture_path, and onCreate reads it back from
		// that key.
		out.putString("image_tag", this.picturePath);
		out.putBoolean("result_tag", this.changed);
		out.putBoolean("result_tag_", this.imageCopied);
		super.onSaveInstanceState(out);
		FileUtils.logDebug("Saved: " + out.toString());
	}

	private void setPicture(String picturePath, boolean isCopied) {
		// Every new picture, including an empty one, marks the screen changed so confirmExit will
		// ask before leaving.
		this.changed = true;
		this.picturePath = picturePath;
		this.imageCopied = isCopied;
		this.showPicture(this, picturePath, false);
	}

	private void processPicture(File sourceFile) {
		(new PhotoLoadTask(this, sourceFile)).execute(new Void[0]);
	}

	public void showPicture(Context context, String path, boolean isCoin) {
		this.picturePath = path;
		this.refreshImage();
	}

	private static class PhotoLoadTask extends AsyncTask<Void, Void, Void> {
		/**
		 * A weak reference lets a finished activity be collected while the task is still running.
		 */
		private WeakReference<PhotoActivity> activityRef;
		private File sourceFile;
		private File outputFile;
		private String errorMessage = "";

		PhotoLoadTask(PhotoActivity activity, File sourceFile) {
			this.activityRef = new WeakReference<>(activity);
			this.sourceFile = sourceFile;
		}

		@Override
		protected Void doInBackground(Void... params) {
			PhotoActivity activity = this.getActivity();
			if (activity == null) {
				return null;
			}
			else {
				// Any earlier file at the output path is removed before the new image is written
				// there.
				outputFile = FileUtils.getTempImageFile((Context) activity, activity.prefix);
				FileUtils.deleteFile(outputFile);
				Bitmap bitmap = null;

				try {
					if (activity.storageReady) {
						// size mode 0 keeps the original file, otherwise the image is downscaled
						boolean sizeMode = activity.settings.sizeMode == 0;
						if (sizeMode) {
							FileUtils.copyFile(sourceFile, outputFile);
						}
						else {
							int size = activity.settings.getIconSize();
							bitmap = ImageUtils.decodeSampledBitmap(sourceFile.getAbsolutePath(), size, size);
							ImageUtils.saveScaledBitmap(bitmap, outputFile, size, size);
							// The bitmap is only needed to write the scaled file, so it is
							// released right after.
							if (bitmap != null) {
								bitmap.recycle();
							}
						}
					}
				}
				catch (IOException e) {
					e.printStackTrace();
					errorMessage = e.getMessage();
				}

				// The camera's source file is deleted whether or not the copy succeeded; if
				// storage was not ready, nothing is written and only this delete happens.
				FileUtils.deleteFile(this.sourceFile);
				return null;
			}
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			PhotoActivity activity = this.getActivity();
			if (activity != null) {
				if (errorMessage.isEmpty()) {
					// The picture is replaced only when storage was ready and the output file was
					// really written; it is marked as copied so saveImage moves it into photoDir.
					if (activity.storageReady && outputFile != null && outputFile.exists()) {
						activity.setPicture(outputFile.getAbsolutePath(), true);
					}
				}
				else {
					ToastUtil.showToast(activity, errorMessage, Toast.LENGTH_SHORT);
				}

			}
		}

		private PhotoActivity getActivity() {
			PhotoActivity activity = activityRef.get();
			// An activity that is finishing counts as gone, so no work or UI update is done for
			// it.
			return activity != null && !activity.isFinishing() ? activity : null;
		}
	}
}
