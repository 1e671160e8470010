package com.lormetix.coincollectionmanager;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;

import androidx.appcompat.app.b;

import com.lormetix.common.BaseDialogFragment;

/**
 * Dialog to add or edit a country.
 */
public class EditCountryDialog extends BaseDialogFragment {
    private EditText nameEdit;
    private EditText descriptionEdit;
    private CountryItem item;

    /**
     * The "country" argument is required, because n() dereferences item without a null check.
     */
    public static EditCountryDialog newInstance(CountryItem item) {
        EditCountryDialog newFragment = new EditCountryDialog();
        Bundle args = new Bundle();
        args.putParcelable("country", item);
        newFragment.m(args);
        return newFragment;
    }

    /*
    * Override the positive button listener
    * so the dialog stays open when the name is not valid.
    */
    @Override
    public void Y() {
        super.Y();
        // The custom handler is installed only when contentListener is set; otherwise the positive
        // button keeps the builder's null listener.
        if(contentListener != null) {
            final b dialog = (b) p0();
            if(dialog == null)
                return;
            dialog.b(Dialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (! Preferences.validateName(f(), nameEdit, R.string.text_name))
                        return;

                    // create intent data for listener to call back
                    Bundle bundle = new Bundle();
                    // item is updated in place before it is parcelled, so its id comes back
                    // unchanged.
                    item.name = nameEdit.getText().toString();
                    item.description = descriptionEdit.getText().toString();
                    bundle.putParcelable("country", item);

                    contentListener.onPositiveClick(dialog, bundle);
                    // The dialog is dismissed only after a valid name has been passed to the
                    // listener.
                    dialog.dismiss();
                }
            });
        }
    }

    @Override
    public Dialog n(Bundle savedInstanceState) {
        super.n(savedInstanceState);

        Bundle args = k();
        final Context context = f();

        item = (CountryItem) args.getParcelable("country");

        final LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.edit_country, null, false);

        nameEdit = (EditText)view.findViewById(R.id.editName);
        nameEdit.setText(item.name);

        descriptionEdit = (EditText)view.findViewById(R.id.editDescription);
        descriptionEdit.setText(item.description);

        b.a builder = new b.a(context);
        // A preset title wins; otherwise id 0 marks a new country.
        if (! title.isEmpty())
            builder.b(title);
        else if(item.id == 0)
            builder.b(a(R.string.title_new, a(R.string.text_coin_country)));
        else
            builder.b(R.string.menu_edit);

        builder.b(view);
        builder.c(android.R.string.ok, null);
        builder.a(android.R.string.cancel, null);

        return builder.a();
    }
}
