/*
 * Builds a privacy dialog with a link to the app's privacy policy and a list of the ad providers
 * reported by the consent SDK. ProviderAdapter fills each row with a provider's id and name, and
 * stores that provider's privacy policy URL in the id view's tag. The list's click listener reads
 * the tag back through the row's ItemViewHolder and opens the URL. Nothing is written back to
 * consent state, and the only button closes the dialog.
 */
package com.lormetix.coincollectionmanager;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.lormetix.common.AndroidUtils;
import com.lormetix.common.BaseDialogFragment;
import com.google.ads.consent.AdProvider;
import com.google.ads.consent.ConsentInformation;

import java.util.List;

public class ConsentMoreDialog extends BaseDialogFragment {
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        super.onCreateDialog(savedInstanceState);

        Context ctx = getActivity();

        LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.eu_consent_more, null);

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.privacy_policy);

        TextView privacyView = view.findViewById(R.id.tv_privacy);
        String privacyUrl = "http://privacy.example/privacy_policy.html";
        // The link text is the app name wrapped in an anchor. The movement method makes the span
        // tappable, and the click listener also opens the same URL when the view itself is tapped.
        AndroidUtils.setHtmlText(privacyView, "<a href=" + privacyUrl + ">" +
                getResources().getString(R.string.app_name) + "</a>");
        privacyView.setMovementMethod(LinkMovementMethod.getInstance());
        privacyView.setOnClickListener((v) -> AndroidUtils.openUrl(ctx, privacyUrl));

        ConsentInformation consentInformation = ConsentInformation.getInstance(ctx);
        List<AdProvider> providerList = consentInformation.getAdProviders();

        ProviderAdapter itemsAdapter = new ProviderAdapter(getActivity(), providerList);
        ListView listView = view.findViewById(android.R.id.list);
        listView.setAdapter(itemsAdapter);
        listView.setItemsCanFocus(false);
        listView.setChoiceMode(ListView.CHOICE_MODE_NONE);
        // Relies on every row view carrying the ItemViewHolder tag set by ProviderAdapter. An
        // empty URL tag, from a provider without one or a null item, is skipped so nothing opens.
        listView.setOnItemClickListener((AdapterView<?> parent, View v, int position, long id) -> {
            ItemViewHolder holder = (ItemViewHolder)v.getTag();
            String url = (String)holder.textId.getTag();
            if (!TextUtils.isEmpty(url)) {
                AndroidUtils.openUrl(ctx, url);
            }
        });

        // A null listener means the button only dismisses the dialog.
        builder.setPositiveButton(android.R.string.cancel, null);
        builder.setView(view);

        return builder.create();    }

    /**
     * Adapter over the provider list that reuses row views through ItemViewHolder.
     */
    private static class ProviderAdapter extends ArrayAdapter<AdProvider> {
        private final Context context;

        ProviderAdapter(Context context, List<AdProvider> itemsArray) {
            super(context, 0, itemsArray);
            this.context = context;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            AdProvider item = this.getItem(position);

            // Starts empty so that a null item leaves an empty tag, which the click listener
            // ignores.
            String privacyUrl = "";
            if (item != null) {
                privacyUrl = item.getPrivacyPolicyUrlString();
            }

            // The URL tag is set on both branches because a recycled row still holds the previous
            // provider's URL.
            if (convertView == null) {
                convertView = LayoutInflater.from(this.context).inflate(
                        R.layout.text_row_view, parent, false);
                ItemViewHolder viewHolder = new ItemViewHolder();
                viewHolder.textId = convertView.findViewById(R.id.textId);
                viewHolder.textName = convertView.findViewById(R.id.textName);
                convertView.setTag(viewHolder);
                viewHolder.textId.setTag(privacyUrl);
            } else {
                ItemViewHolder holder = (ItemViewHolder)convertView.getTag();
                holder.textId.setTag(privacyUrl);
            }

            ItemViewHolder holder = (ItemViewHolder)convertView.getTag();
            if (holder != null && item != null) {
                holder.textId.setText(String.valueOf(item.getId()));
                holder.textName.setText(item.getName());
            }

            return convertView;
        }
    }
}
