/*
 * Shows a custom-layout toast at the bottom center with the given text and duration. Any toast
 * shown earlier by this class is cancelled first.
 */
package com.lormetix.coincollectionmanager;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

public class ToastUtil {

    private static Toast toast = null;

    public static void showToast(Context context, String text, int duration) {
        // The toast is kept in a static field so the next call can cancel it; the R.layout.toast
        // layout must contain textToast.
        if (toast != null) {
            toast.cancel();
            toast = null;
        }
        LayoutInflater inflater;
        inflater = LayoutInflater.from(context);
        View layout = inflater.inflate(R.layout.toast, null);

        toast = new Toast(context);
        toast.setView(layout);
        toast.setGravity(Gravity.BOTTOM | Gravity.CENTER, 0, 0);
        toast.setDuration(duration);
        TextView textToast = layout.findViewById(R.id.textToast);
        textToast.setText(text);
        toast.show();
    }
}
