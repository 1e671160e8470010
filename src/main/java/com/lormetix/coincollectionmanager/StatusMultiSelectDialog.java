package com.lormetix.coincollectionmanager;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;

import com.lormetix.common.BaseDialogFragment;
import com.lormetix.common.IdListParser;

import java.util.ArrayList;
import java.util.List;

/**
 * Multi-select list of statuses. OK returns copies of the checked items under "status" and their
 * ids joined by commas under "selected". albumId and filterText are read only in onCreateDialog,
 * so they must be set before it runs.
 */
public class StatusMultiSelectDialog extends BaseDialogFragment
{
	/**
	 * -1 means no album restriction; see loadStatuses.
	 */
	private long albumId = -1;
	private String filterText = "";
	private List<StatusItem> statuses;
	
	private static class StatusCheckAdapter extends ArrayAdapter<StatusItem>
	{
	    private final Context context;

	    StatusCheckAdapter(Context context, List<StatusItem> items)
	    {
	        super(context, 0, items);
	        this.context = context;
	    }

	    @Override
	    public View getView(final int position, View convertView, ViewGroup parent) 
	    {
	        // Get the data item for this position
	    	StatusItem item = getItem(position);
	        // Check if an existing view is being reused, otherwise inflate the view
	    	ItemViewHolder holder;
	        
	        if(convertView == null) 
	        {
	            // If there's no view to re-use, inflate a brand new view for row
	            convertView = LayoutInflater.from(context).inflate(R.layout.text_checkbox_row_view, parent, false);
                // Cache views into ViewHolder
	        	final ItemViewHolder newHolder = new ItemViewHolder();
                newHolder.textId = convertView.findViewById(R.id.textId);
                newHolder.textName = convertView.findViewById(R.id.textName);
                newHolder.checkSelected = convertView.findViewById(R.id.check);
            	// The listener reads the item from the checkbox tag, not from a position, so it
            	// always updates the item the row currently shows.
            	newHolder.checkSelected.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() 
            	{
            		@Override
            		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) 
            		{
            			/* Update model here! */
            			StatusItem item = (StatusItem)newHolder.checkSelected.getTag();
            			item.dirty = buttonView.isChecked();
            		}
            	});
                convertView.setTag(newHolder);
                // The tag must name the current item before setChecked below fires the listener.
                newHolder.checkSelected.setTag(item);
	        }
	        else
	        {
	        	// View is being recycled, retrieve the viewHolder object from tag
	        	holder = (ItemViewHolder)convertView.getTag();
	        	// The view must be retagged before setChecked below; otherwise the listener would
	        	// write this row's state into the item shown before.
	        	holder.checkSelected.setTag(item);
	        }
	        
	        // Populate the data from the data object via the viewHolder object
	        // into the template view.
	        holder = (ItemViewHolder)convertView.getTag();
	        if(holder != null)
	        {
	        	holder.textId.setText(String.valueOf(item.rowId));
	        	holder.textName.setText(item.name);
	        	holder.checkSelected.setChecked(item.dirty);
			}
	        
            // Return the completed view to render on screen
	        return convertView;
	    }
	}
		
	/* Load statuses (limited to the album's coins when an album is set) and mark the ones in the filter text */
	private List<StatusItem> loadStatuses() 
	{
		Database database = Database.getInstance(getActivity());
		
		String query = database.findTable("status").getBaseQuery();
		// albumId below 0 lists all statuses, 0 lists only those used by some coin, and above 0
		// only those used by coins in that album.
		if(albumId >= 0)
		{
			query += " WHERE A1._id IN (select distinct A2.status from coin A2";
			if(albumId > 0)
				query += " where A2.album=" + albumId +")";
			else
				query += ")";
		}
		query += " ORDER BY " + database.findTable("status").getOrderClause();

		List<StatusItem> statuses = new ArrayList<StatusItem>();
		// Ids parsed from filterText are preselected: matching rows start with dirty set.
		Long[] currentIds = IdListParser.toLongArray(IdListParser.parse(filterText));
		database.beginTransaction();
		try
		{
			Cursor rs = database.rawQuery(query);
			if(rs.moveToFirst())
			{
				do
				{
					StatusItem object = new StatusItem(rs);
					for(Long id : currentIds)
					{
						if(id == object.rowId)
						{
							object.dirty = true;
							break;
						}
					}
					statuses.add(object);
				}
				while(rs.moveToNext());
			}
			rs.close();
		}
		finally
		{
			database.endTransaction();
		}
		
		return statuses;
	}
	
	public void setAlbumId(long albumId)
	{
		this.albumId = albumId;
	}
	
	public void setFilterText(String filterText)
	{
		this.filterText = filterText;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) 
	{
		Context ctx = getActivity();
		
		LayoutInflater inflater = (LayoutInflater)ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE); 
		View layout = inflater.inflate(R.layout.catalog, null);
		
		AlertDialog.Builder ad = new AlertDialog.Builder(ctx);
		
		ad.setTitle(R.string.text_coin_status);
		ad.setView(layout);
		if(cancelable)
			ad.setNeutralButton(R.string.all_rows, new DialogInterface.OnClickListener() 
			{
				public void onClick(DialogInterface dialog, int id) 
				{
					if(pickerListener != null)
					{
						/* Create new StatusItem array */
						Bundle args = new Bundle();
						// An empty array stands for all rows.
						args.putParcelableArray("status", new StatusItem[0]);
						pickerListener.onPositiveClick(dialog, args);
					}						
					dialog.dismiss();
				}
			});

		ad.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() 
		{
			public void onClick(DialogInterface dialog, int id) 
			{
				if(contentListener != null)
				{
					StringBuilder builder = new StringBuilder();
					Bundle args = new Bundle();

					// Collect all the marked items
					int size = 0;
					for(StatusItem status : statuses)
					{						
						if(status.dirty)
							size++;
					}					
					// The first pass counts, so the array is sized exactly to the number of
					// checked items.
					StatusItem items[] = new StatusItem[size];
					int j = 0;					
					for(int i = 0; i < statuses.size(); i++)
					{
						StatusItem status = statuses.get(i);
						if(status.dirty)
						{
							// Copies are returned so the receiver does not share the list's items.
							StatusItem object = new StatusItem();
							object.copyFrom(status);
							items[j] = object;

							builder.append(",").append(status.rowId);
							j++;
						}
					}			
					// Ids 3 and 7 give ",3,7", trimmed to "3,7". With nothing checked, the result
					// is "" and an empty array.
					String selectedIds = builder.toString();
					if(!selectedIds.isEmpty())
						selectedIds = selectedIds.substring(1);
					
					// Set the list of marked items
					args.putParcelableArray("status",items);					
					args.putString("selected",selectedIds);

					contentListener.onPositiveClick(dialog, args); // do not create copy!
				}						
				dialog.dismiss();
			}
		});

		// Loaded before the adapter is built. The OK handler reads this field at click time.
		statuses = loadStatuses();
		
	    // Create the adapter to convert the array to views
	    StatusCheckAdapter adapter = new StatusCheckAdapter(ctx, statuses);
	    // Attach the adapter to a ListView
	    ListView listView = layout.findViewById(android.R.id.list);
		listView.setAdapter(adapter);
		listView.setItemsCanFocus(false);		
	    listView.setChoiceMode(ListView.CHOICE_MODE_NONE); 
	    	   
	    listView.setOnItemClickListener(new AdapterView.OnItemClickListener() 
	    {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) 
			{
				ItemViewHolder holder = (ItemViewHolder)view.getTag();

				/* Toggle the checkbox; its listener updates the model */
				StatusItem status = (StatusItem)holder.checkSelected.getTag();
				// Sets the opposite of the model state; the checkbox listener then updates dirty.
				holder.checkSelected.setChecked(!status.dirty);
			}
	    });
		
		return ad.create();
	}
}
