/*
 * Edits a MetalItem passed as a Parcelable under "metal": onCreateDialog unpacks it, fills the two
 * fields and picks a title, and onStart, which runs once the AlertDialog exists, replaces the OK
 * click handler. The new handler keeps the dialog open until validateName accepts a non-blank
 * name. It then writes both fields back into the same MetalItem and hands it to contentListener
 * under "metal" before dismissing.
 */
package com.lormetix.coincollectionmanager;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;

import com.lormetix.common.BaseDialogFragment;

/**
 * Диалог редактирования или создания нового материала
 */
public class MetalEditDialog extends BaseDialogFragment {

   private EditText nameEdit;
   private EditText shortNameEdit;
   private MetalItem metal;

   /**
    * Use this factory so onCreateDialog finds the item in the arguments; the item must not be null
    * because its fields are read directly.
    */
   public static MetalEditDialog newInstance(MetalItem item) {
      MetalEditDialog dialog = new MetalEditDialog();
      Bundle bundle = new Bundle();
      bundle.putParcelable("metal", item);
      dialog.setArguments(bundle);
      return dialog;
   }

   @Override
   public void onStart() {
      super.onStart();
      // Without a contentListener the builder's null OK handler stays, so OK just closes the
      // dialog and nothing is reported.
      if (contentListener != null) {
         final AlertDialog dialog = (AlertDialog) getDialog();
         if (dialog == null) {
            return;
         }
         dialog.getButton(Dialog.BUTTON_POSITIVE).setOnClickListener((View view) -> {
            if (Preferences.validateName(getContext(), nameEdit, R.string.text_name)) {
               final Bundle bundle = new Bundle();
               metal.name = nameEdit.getText().toString();
               metal.shortName = shortNameEdit.getText().toString();
               bundle.putParcelable("metal", metal);
               contentListener.onPositiveClick(dialog, bundle);
               dialog.dismiss();
            }
         });
      }
   }

   @NonNull
   @Override
   public Dialog onCreateDialog(Bundle savedInstanceState) {
      super.onCreateDialog(savedInstanceState);
      Bundle args = getArguments();
      final Context context = getContext();
      metal = args.getParcelable("metal");

      LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
      View v = inflater.inflate(R.layout.edit_metal, null, false);

      nameEdit = v.findViewById(R.id.editMetalName);
      nameEdit.setText(metal.name);
      shortNameEdit = v.findViewById(R.id.editMetalNameShort);
      shortNameEdit.setText(metal.shortName);

      AlertDialog.Builder builder =
            new AlertDialog.Builder(context);
      // A non-empty tag overrides the title; otherwise an id of 0 marks a new item and gets the
      // "new" title.
      if (!tag.isEmpty()) {
         builder.setTitle(tag);
      } else {
         if (metal.id == 0) {
            String s = getString(R.string.text_coin_metal);
            builder.setTitle(getString(R.string.title_new, s));
         } else {
            builder.setTitle(R.string.menu_edit);
         }
      }

      builder.setView(v);
      // The null listener is replaced in onStart, which lets failed validation keep the dialog
      // open.
      builder.setPositiveButton(android.R.string.ok, null);
      builder.setNegativeButton(android.R.string.cancel, null);

      return builder.create();
   }

}
