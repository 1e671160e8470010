package com.lormetix.coincollectionmanager;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;

import com.lormetix.common.BaseDialogFragment;
import com.lormetix.common.BaseListRepository;

import java.util.List;

/**
 * Picks a form from FormList and returns the chosen FormItem under "form". An empty FormItem
 * stands for all rows.
 */
public class FormPickerDialog extends BaseDialogFragment
{
	/**
	 * The super constructor gets layout resource 0 because getView inflates text_row_view itself.
	 */
	private static class FormAdapter extends ArrayAdapter<FormItem>
	{
	    private final Context context;

	    FormAdapter(Context context, List<FormItem> items)
	    {
	        super(context, 0, items);
	        this.context = context;
	    }

	    @Override
	    public View getView(int position, View convertView, ViewGroup parent) 
	    {
	        // Get the data item for this position
	    	FormItem item = getItem(position);
	        // Check if an existing view is being reused, otherwise inflate the view
	    	ItemViewHolder holder;
	        
	        // The holder is stored in the row's tag so recycled rows skip findViewById.
	        if(convertView == null) 
	        {
	            // If there's no view to re-use, inflate a brand new view for row
	            convertView = LayoutInflater.from(context).inflate(R.layout.text_row_view, parent, false);
                // Cache views into ViewHolder
	            holder = new ItemViewHolder();
                holder.textId = convertView.findViewById(R.id.textId);
                holder.textName = convertView.findViewById(R.id.textName);
                convertView.setTag(holder);
	        }
	        else
	        	// View is being recycled, retrieve the viewHolder object from tag
	        	holder = (ItemViewHolder) convertView.getTag();
	        
	        // Populate the data from the data object via the viewHolder object
	        // into the template view.
	        holder.textId.setText(String.valueOf(item.id));
	        holder.textName.setText(item.name);

	        // Return the completed view to render on screen
	        return convertView;
	    }
	}
		
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) 
	{
		Context ctx = getActivity();
		
		LayoutInflater inflater = (LayoutInflater)ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE); 
		View layout = inflater.inflate(R.layout.catalog, null);
		
		AlertDialog.Builder ad = new AlertDialog.Builder(ctx);
		
		ad.setTitle(R.string.text_coin_form);
		ad.setView(layout);

		ad.setNegativeButton(android.R.string.cancel, null);
		// When cancelable, an "all rows" button is added. Otherwise a clear-filter button appears
		// only if dialogRef is set. Cancel is always present.
		if(cancelable)
			ad.setPositiveButton(R.string.all_rows, new DialogInterface.OnClickListener() 
			{
				public void onClick(DialogInterface dialog, int id) 
				{
					if(pickerListener != null)
					{
						/* Create new FormItem object */
						Bundle args = new Bundle();
						args.putParcelable("form", new FormItem());
						pickerListener.onPositiveClick(dialog, args);
					}						
					dialog.dismiss();
				}
			});
		else
		{
			if(dialogRef != null)
				ad.setPositiveButton(R.string.clear_filter, new DialogInterface.OnClickListener() 
				{
					public void onClick(DialogInterface dialog, int id) 
					{
						dialogRef.onComplete();
						dialog.dismiss();
					}
				});
		}
		
		// Construct the data source of forms
		BaseListRepository<FormItem> source = new FormList(ctx);
		// Create the adapter to convert the array to views
		FormAdapter adapter = new FormAdapter(ctx, source.getItems());
		
		ListView listView = layout.findViewById(android.R.id.list);
		listView.setAdapter(adapter);
		listView.setChoiceMode(ListView.CHOICE_MODE_NONE);
		
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() 
		{
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) 
			{
			    // Row clicks arriving after the dialog is gone are ignored.
			    Dialog dialog = getDialog();
			    if(dialog == null)
			        return;
			    
				if(primaryListener != null)
				{
					Bundle args = new Bundle();
				    FormItem object = (FormItem)parent.getItemAtPosition(position);
				    // The adapter's own item goes into the bundle, so changes the listener makes
				    // to it also change the listed item.
				    args.putParcelable("form", object); // do not create copy!
				    primaryListener.onPositiveClick(dialog, args);
				}
				// Closes after every row click, whether or not a listener is set.
				dialog.dismiss();
			}
		});		
		
		return ad.create();
	}
}
