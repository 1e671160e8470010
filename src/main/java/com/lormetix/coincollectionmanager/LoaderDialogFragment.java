package com.lormetix.coincollectionmanager;

import android.content.res.Configuration;
import android.view.ViewGroup;
import android.view.Window;

import com.lormetix.common.BaseDialogFragment;
import com.lormetix.common.ResourceUtils;

/**
 * Base of the loader-backed category picker. Like ResizableDialog, a picker that offers "New"
 * (canceledOnTouchOutside) takes the full screen width on small and normal screens outside
 * portrait, so its three buttons fit.
 */
public class LoaderDialogFragment extends BaseDialogFragment {

    @Override
    public void onResume() {
        if (canceledOnTouchOutside && getActivity() != null && getDialog() != null) {
            int size = getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
            Window window = getDialog().getWindow();
            if (window != null && size <= Configuration.SCREENLAYOUT_SIZE_NORMAL
                    && !ResourceUtils.isPortraitRotation(getActivity())) {
                window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            }
        }
        super.onResume();
    }
}
