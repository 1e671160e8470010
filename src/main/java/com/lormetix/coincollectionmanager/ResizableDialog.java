/*
 * A dialog base that widens its window in onResume to full screen width, with wrap-content height.
 * This happens only when canceledOnTouchOutside is set, the screen size class is small or normal,
 * and the device is not in portrait rotation. Subclasses such as RulerPickerDialog get this
 * behavior by extending it.
 */
package com.lormetix.coincollectionmanager;

import android.content.Context;
import android.content.res.Configuration;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

import com.lormetix.common.BaseDialogFragment;
import com.lormetix.common.ResourceUtils;

public class ResizableDialog extends BaseDialogFragment {

    @Override
    public void onResume() {
        final Context activity = getActivity();

        if (canceledOnTouchOutside && activity != null) {
            // stretch the dialog to the screen width on small and normal screens
            // when not in portrait orientation
            final int screenSize = activity.getResources()
                    .getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;

            // The masked screenLayout value is the size class, so SMALL or NORMAL passes while
            // LARGE or XLARGE keeps the default dialog width. The null checks skip the resize
            // before a window exists.
            if (screenSize <= Configuration.SCREENLAYOUT_SIZE_NORMAL &&
                    getDialog() != null && getDialog().getWindow() != null &&
                    !ResourceUtils.isPortraitRotation(activity)) {

                final Window window = getDialog().getWindow();
                final WindowManager.LayoutParams params = window.getAttributes();
                params.width = ViewGroup.LayoutParams.MATCH_PARENT;
                params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
                // The changed attributes only take effect when written back with setAttributes.
                getDialog().getWindow().setAttributes(params);
            }
        }
        super.onResume();
    }
}
