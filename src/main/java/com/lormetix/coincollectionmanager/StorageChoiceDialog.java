/*
 * Shows a list of storage destinations in an AlertDialog and reports the tapped one.
 * onCreateDialog inflates the catalog layout, fills the list from reservationItems, building a
 * disk and Google Drive pair when the list is null, and binds it through ReservationItemAdapter. A
 * tap puts the chosen ReservationItem into a Bundle under "reservation_item" for contentListener
 * and then dismisses the dialog; no dialog buttons are set.
 */
package com.lormetix.coincollectionmanager;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;

import com.lormetix.common.BaseDialogFragment;
import com.lormetix.common.ReservationItem;
import com.lormetix.common.StorageType;

import java.util.ArrayList;
import java.util.List;

public class StorageChoiceDialog extends BaseDialogFragment {

   /**
    * Title for the builder; call setTitle before the dialog is created, otherwise the title is
    * null.
    */
   private String title;
   private List<ReservationItem> reservationItems;

   StorageChoiceDialog() {
   }

   public void setTitle(String title) {
      this.title = title;
   }

   @Override
   public Dialog onCreateDialog(Bundle savedInstanceState) {
      super.onCreateDialog(savedInstanceState);

      final Context context = getContext();

      LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
      View v = inflater.inflate(R.layout.catalog, null, false);

      AlertDialog.Builder builder =
            new AlertDialog.Builder(context);
      builder.setTitle(title);
      builder.setView(v);

      // The built list stays in the field, so a later onCreateDialog reuses it instead of adding
      // the entries again.
      if (reservationItems == null) {
         reservationItems = new ArrayList<>();
         reservationItems.add(new ReservationItem(context.getString(R.string.disk), StorageType.rtDisk));
         reservationItems.add(new ReservationItem(context.getString(R.string.google_drive), StorageType.rtGoogleDrive));
      }

      ReservationItemAdapter adapter = new ReservationItemAdapter(context, reservationItems);
      ListView list = v.findViewById(android.R.id.list);
      list.setAdapter(adapter);
      list.setChoiceMode(AbsListView.CHOICE_MODE_NONE);
      list.setTextFilterEnabled(true);
      // parent.getItemAtPosition(i) returns the adapter's item at the tapped position. The dialog
      // is dismissed even when no listener is set.
      list.setOnItemClickListener((parent, view, i, l) -> {
         Dialog dialog = getDialog();
         if (contentListener != null) {
            Bundle bundle = new Bundle();
            bundle.putParcelable("reservation_item",(ReservationItem) parent.getItemAtPosition(i));
            contentListener.onPositiveClick(dialog, bundle);
         }
         if (dialog != null)
            dialog.dismiss();
      });

      return builder.create();
   }

   /**
    * Reuses recycled rows: a new row gets an ItemViewHolder holding its two TextViews as the view
    * tag, and every row then shows the item's state via toString in textId and its title in
    * textName.
    */
   private static class ReservationItemAdapter extends ArrayAdapter<ReservationItem> {

      private final Context context;

      ReservationItemAdapter(Context context, List<ReservationItem> items) {
         super(context, 0, items);
         this.context = context;
      }

      @NonNull
      @Override
      public View getView(int position, View convertView, @NonNull ViewGroup parent) {
         ReservationItem item = getItem(position);
         if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.text_row_view, parent, false);
            ItemViewHolder viewHolder = new ItemViewHolder();
            viewHolder.textId = convertView.findViewById(R.id.textId);
            viewHolder.textName = convertView.findViewById(R.id.textName);
            convertView.setTag(viewHolder);
         }
         ItemViewHolder aviewHolder = (ItemViewHolder) convertView.getTag();

         if (aviewHolder != null) {
            aviewHolder.textId.setText(item.state.toString());
            aviewHolder.textName.setText(item.title);
         }

         return convertView;
      }
   }
}
