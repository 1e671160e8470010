/*
 * Shows one coin image in a zoomable view, either fetched from a link or decoded from a local
 * path, with a large placeholder when no path is given. The path and link flag come from the
 * newInstance arguments, survive recreation through the saved state, and can be replaced later
 * through setImage. Every route ends in bindImage, which draws into the view once it exists.
 */
package com.lormetix.coincollectionmanager;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.lormetix.common.ImageUtils;
import com.lormetix.common.TouchImageView;

public class CoinImageFragment extends Fragment {
	/**
	 * Stores the path and link flag under the same keys that onCreate and onSaveInstanceState
	 * read.
	 */
	public static CoinImageFragment newInstance(String path, boolean fromWeb) {
		final CoinImageFragment fragment = new CoinImageFragment();
		final Bundle args = new Bundle();
		args.putString("image_tag", path);
		args.putBoolean("image_is_link_tag", fromWeb);
		fragment.setArguments(args);
		return fragment;
	}

	private TouchImageView imageView;
	private Preferences imageHelper;
	private String imageTag;
	private boolean isLinkImage;

	/**
	 * Can run before onViewCreated when called from setImage, so it falls back to finding the view
	 * through the activity; if neither yields a view it returns and the new values wait for
	 * onViewCreated.
	 */
	private void bindImage(Context context) {
		if(imageView == null && context != null)
			imageView = ((Activity)context).findViewById(R.id.imageCoin);
		if(imageView == null)
			return;

		if(!TextUtils.isEmpty(imageTag)) {
			//Set touch image defaults
			imageView.setMaxZoom(3);

			if (isLinkImage)
				ImageUtils.displayImage(getActivity(), false, true, imageTag, R.drawable.holder, imageHelper.getScaledRowHeight(imageTag), imageView, imageHelper.notifications);
			else
				imageView.setImageBitmap(ImageUtils.decodeSampledBitmap(imageTag, 360, 360));
		}
		else {
			//Set touch image defaults
			imageView.setMaxZoom(1);

			imageView.setImageResource(R.drawable.holder_big);
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		imageHelper = Preferences.getInstance();

		// Saved state wins over the arguments because setImage may have replaced the image after
		// creation, and onSaveInstanceState stores the current values.
		if(savedInstanceState!= null) {
			imageTag = savedInstanceState.getString("image_tag");
			isLinkImage = savedInstanceState.getBoolean("image_is_link_tag");
		}
		else {
			final Bundle args = getArguments();
			if (args != null) {
				imageTag = args.getString("image_tag");
				isLinkImage = args.getBoolean("image_is_link_tag");
			}
		}
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		savedInstanceState.putString("image_tag", imageTag);
		savedInstanceState.putBoolean("image_is_link_tag", isLinkImage);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.coin_image_fragment, container, false);
	}
	
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
    	super.onViewCreated(view, savedInstanceState);

        // Set before bindImage so the activity lookup there is skipped.
        imageView = view.findViewById(R.id.imageCoin);
		bindImage(getActivity());
    }
    
    public void setImage(Context context, String path, boolean fromWeb) {
    	imageTag = path;
		isLinkImage = fromWeb;
    	bindImage(context);
    }
    
}
