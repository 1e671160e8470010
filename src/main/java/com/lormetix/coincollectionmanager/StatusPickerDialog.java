/*
 * Lists statuses in a dialog for picking one, backed by a cursor loader, and can let the user add
 * a new status. onCreateDialog builds the buttons and a SimpleCursorAdapter with no cursor, and
 * computes loaderId. onStart, which must follow it, wires the "new" button and connects the loader
 * that fills the adapter. A new status goes through EditStatusDialog and is inserted by a
 * background task, after which the loader is forced to reload. A tapped row is sent to
 * primaryListener as a StatusItem.
 */
package com.lormetix.coincollectionmanager;

import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;
import androidx.cursoradapter.widget.CursorAdapter;
import androidx.cursoradapter.widget.SimpleCursorAdapter;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import com.lormetix.common.BaseDialogFragment;
import com.lormetix.common.CheckedItem;

import java.lang.ref.WeakReference;

public class StatusPickerDialog extends ResizableDialog
{
	/**
	 * Set in onCreateDialog and used later by the insert task and by reloadStatuses.
	 */
	private Database database;
	
	private CursorAdapter statusAdapter;
	
	/**
	 * Holds the dialog only weakly, so a pending insert does not keep a closed dialog alive; both
	 * steps return early if it is gone. doInBackground inserts a status row holding only the name,
	 * and onPostExecute triggers the reload on the UI thread.
	 */
	private static class RenameStatusTask extends AsyncTask<StatusItem, Void, Void>
	{
	    private WeakReference<StatusPickerDialog> activityRef;

	    RenameStatusTask(StatusPickerDialog context) 
	    {
	        activityRef = new WeakReference<>(context);
	    }

	    @Override
	    protected Void doInBackground(StatusItem... args)
	    {
	        StatusPickerDialog activity = getOwner();
	        if(activity == null)
	            return null;
	        
	        StatusItem status = args[0];
	            
	        ContentValues values = new ContentValues();
			values.put("name", status.name);
			activity.database.insertRow("status", values);

	        return null;
	    }

	    @Override
	    protected void onPostExecute(Void result) 
	    {
	        super.onPostExecute(result);
	        StatusPickerDialog activity = getOwner();
	        if(activity == null)
	            return;
	        
	        activity.reloadStatuses();
	    }

	    private StatusPickerDialog getOwner()
	    {
	        return activityRef.get();
	    }
	}

	private void showNewStatusDialog()
	{
		if(getActivity() == null)
			return;
		
		// The editor's OK returns the edited StatusItem, which is then inserted as a new row.
		EditStatusDialog dialog = EditStatusDialog.newInstance(new StatusItem());

		dialog.contentListener = new com.lormetix.common.PositiveDialogListener() 
    	{
    		@Override
    		public void onPositiveClick(DialogInterface dialog, Bundle arguments) 
    		{
    			StatusItem status = arguments.getParcelable("status");
    			new RenameStatusTask(StatusPickerDialog.this).execute(status); // new row
    		}
        };
		dialog.show(getActivity().getSupportFragmentManager(), "edit_row");
	}
	
	private void reloadStatuses()
	{
		// forceLoad re-queries the existing loader at once. The flag set on the status table's
		// position plus 100, the same offset used for loaderId, also makes the next onStart
		// restart the loader.
		Loader<Cursor> loader = LoaderManager.getInstance(this).getLoader(loaderId);
		if(loader != null)
			loader.forceLoad();

		checkedItems.setChecked(database.getTablePosition("status")+100, true);
	}
	
	@Override
	public void onStart()
	{
		super.onStart();
		
		/* Add view specific listener here to prevent dismiss on click */
		if(canceledOnTouchOutside)
		{
	        final AlertDialog dialog = (AlertDialog)getDialog();
	        if(dialog == null)
	        	return;
		
			Button addStatus = dialog.getButton(DialogInterface.BUTTON_NEUTRAL);
			addStatus.setOnClickListener(new View.OnClickListener() 
			{
				@Override
				public void onClick(View v) 
				{					
					showNewStatusDialog();
				}
			});
		}
		
		/* Prepare the loader. Either re-connect with an existing one, or start a new one. */
		LoaderManager.LoaderCallbacks<Cursor> callbacks = new LoaderManager.LoaderCallbacks<Cursor>()
		{
			@Override
			public Loader<Cursor> onCreateLoader(int id, Bundle args) 
			{
				return new CoinListFragment.CatalogCursorLoader(getActivity(), "status");
			}

			@Override
			public void onLoadFinished(Loader<Cursor> loader, Cursor data) 
			{
                // Swap the new cursor in. (The framework will take care of closing the
                // old cursor once we return.)
				statusAdapter.swapCursor(data);
			}

			@Override
			public void onLoaderReset(Loader<Cursor> loader) 
			{
                // This is called when the last Cursor provided to onLoadFinished()
                // above is about to be closed.  We need to make sure we are no
                // longer using it.
				statusAdapter.swapCursor(null);
			}			
		};
		
		LoaderManager loaderManager = LoaderManager.getInstance(this);
		// initLoader reuses a loader already registered under loaderId or creates one through the
		// callbacks. A checked flag for that id, as reloadStatuses sets, is cleared and the loader
		// restarted so it queries again.
		loaderManager.initLoader(loaderId, null, callbacks);
		checkedItems.register(new CheckedItem(loaderId));
		if(checkedItems.isChecked(loaderId))
		{
			checkedItems.setChecked(loaderId, false);
			loaderManager.restartLoader(loaderId, null, callbacks);
		}
	}
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) 
	{
		super.onCreateDialog(savedInstanceState);
		
		Context ctx = getActivity();
	
		database = Database.getInstance(ctx);
		
		LayoutInflater inflater = (LayoutInflater)ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View layout = inflater.inflate(R.layout.catalog, null);
		
		AlertDialog.Builder ad = new AlertDialog.Builder(ctx);
		
		ad.setTitle(R.string.text_coin_status);
		ad.setView(layout);

		ad.setNegativeButton(android.R.string.cancel, null);
		// When cancelable, the positive button sends a new default StatusItem to pickerListener
		// for "all rows". Otherwise, if dialogRef is set, it calls onComplete to clear the filter.
		// With neither, there is no positive button.
		if(cancelable)
			ad.setPositiveButton(R.string.all_rows, new DialogInterface.OnClickListener() 
			{
				public void onClick(DialogInterface dialog, int id) 
				{
					if(pickerListener != null)
					{
						/* Create new StatusItem object */
						Bundle args = new Bundle();
						args.putParcelable("status", new StatusItem());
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
		if(canceledOnTouchOutside)
			ad.setNeutralButton(R.string.menu_new,null); // set click listener on 'show'
		
		/* prepare the loader id to connect in onStart() */
		loaderId = database.findTable("status").getPosition() + 100;
		
		/* For the cursor adapter, specify which columns go into which views */
		String[] fromColumns = new String[] {"_id","name"};
		// The cursor must supply "_id" and "name"; CursorAdapter requires the _id column, and each
		// row shows both values through text_row_view.
		int[] toViews = new int[] {R.id.textId,R.id.textName};

		statusAdapter = new SimpleCursorAdapter(ctx,R.layout.text_row_view,null,fromColumns,toViews,0);
		
		ListView listView = layout.findViewById(android.R.id.list);
		listView.setAdapter(statusAdapter);
		listView.setChoiceMode(ListView.CHOICE_MODE_NONE);
		listView.setTextFilterEnabled(true);
		
		/* Set the item click listener to be able to respond to user input */
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() 
		{
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) 
			{			
			    Dialog dialog = getDialog();
			    if(dialog == null)
			        return;
			    
				if(primaryListener != null)
				{
					Bundle args = new Bundle();
				    // The adapter item is the cursor moved to that row, so a StatusItem is built
				    // from it before the cursor moves on or is closed.
				    Cursor item = (Cursor)parent.getItemAtPosition(position);
				    StatusItem object = new StatusItem(item);
				    args.putParcelable("status",object); // Create copy
				    primaryListener.onPositiveClick(dialog, args);
				}
				dialog.dismiss();
			}
		});		
		
		return ad.create();
	}
}
