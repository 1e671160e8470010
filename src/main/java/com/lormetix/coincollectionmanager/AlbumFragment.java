/*
 * Shows the albums in a grid fed by a cursor loader over the "album" table, with one extra cell in
 * front of the album rows. AlbumAdapter wraps AlbumCursorAdapter and shifts every position by one.
 * Saving, deleting and picture changes run on AsyncTasks that hold the fragment through weak
 * references. When the fragment is still reachable, each task ends by calling reloadAlbums, which
 * forces the loader and flags related loaders in the shared CheckedItemRegistry; saving and
 * deleting also notify the listener. onCreate must run before onViewCreated, because it sets db,
 * loaderState and loaderId, which the view setup reads.
 */
package com.lormetix.coincollectionmanager;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.PopupMenu;
import androidx.fragment.app.Fragment;

import androidx.loader.content.Loader;

import com.lormetix.common.CheckedItem;
import com.lormetix.common.CheckedItemRegistry;
import com.lormetix.common.ImageUtils;
import com.lormetix.common.PositiveDialogListener;

import java.lang.ref.WeakReference;

/**
 * A fragment showing the albums in a grid.
 * <p/>
 * Activities containing this fragment MUST implement the {@link AlbumListener}
 * interface.
 */
public class AlbumFragment extends Fragment implements androidx.loader.app.LoaderManager.LoaderCallbacks<Cursor> {
    /**
     * Shared registry keyed by loader id. A checked id tells onViewCreated to restart that loader
     * and then clear the flag.
     */
    private CheckedItemRegistry loaderState;
    private AlbumFragment.AlbumCursorAdapter cursorAdapter;
    private GridView gridView;
    private AlbumAdapter albumAdapter;
    private Context context;
    private Database db;
    /**
     * The album table's position, set in onCreate. The same id is used for getLoader, initLoader,
     * restartLoader and the registry entry.
     */
    private int loaderId;
    /**
     * Row id to scroll to when the next load finishes; -1 means none. onLoadFinished consumes it
     * and resets it.
     */
    private long pendingSelectId = -1;

    /**
     * Forces the existing album loader to load again, but only while attached to an activity. It
     * then records the id to select and flags the registry entries at the album position plus 100
     * and at the coin table position.
     */
    private void reloadAlbums(long id) {
        if (getActivity() != null) {
            Loader loader = androidx.loader.app.LoaderManager.getInstance(this).getLoader(loaderId);
            if (loader != null) {
                loader.forceLoad();
            }
        }
        // Set even without an activity, so the selection is applied by whichever load finishes
        // next.
        pendingSelectId = id;
        loaderState.setChecked(db.getTablePosition("album") + 100, true);
        // also mark the coin loader for reload
        loaderState.setChecked(db.getTablePosition("coin"), true);
    }

    @Override
    public void onDetach() {
        super.onDetach();

        // Dropping the activity reference means task callbacks that arrive after detach reach the
        // no-op listener instead.
        mListener = sNoOpAlbumListener;
    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        context = getActivity();
        db = Database.getInstance(context);
        loaderState = CheckedItemRegistry.getInstance();

        settings = Preferences.getInstance();

        // The loader id is the table position with no offset, unlike the position plus 100 entry
        // that reloadAlbums flags.
        loaderId = db.findTable("album").getPosition();
        cursorAdapter = new AlbumFragment.AlbumCursorAdapter(context);
        albumAdapter = new AlbumAdapter(context, cursorAdapter);
        // The retained instance keeps its adapters, pendingSelectId and cached settings across
        // configuration changes.
        setRetainInstance(true);
        setHasOptionsMenu(true);
    }

    private void openPhotoActivity(long id) {
        // The picture screen gets the album's id, current image path, a "album" prefix and its
        // name as title. Its result comes back to onActivityResult under request code 102.
        AlbumItem item = ((AlbumTable)db.findTable("album")).getAlbum(db, id);

        Intent intent = new Intent(getActivity(), PhotoActivity.class);
        Bundle bundle = new Bundle();
        bundle.putLong("id", item.rowId);
        bundle.putString("picture_path", item.imagePath);
        bundle.putString("prefix", "album");
        bundle.putString("title", item.name);
        intent.putExtras(bundle);
        startActivityForResult(intent, 102);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        return new AlbumCursorLoader(getActivity());
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        // The grid's adapter reads through cursorAdapter, so swapping the cursor here is what
        // changes the data the grid shows.
        cursorAdapter.swapCursor(cursor);
        if (pendingSelectId >= 0) {
            // findRowPosition returns -1 when the id is not in the cursor; in that case no
            // selection is made, but the pending id is still cleared.
            int row = db.findRowPosition(cursorAdapter.getCursor(), pendingSelectId) ;
            if(row >= 0) {//return -1 if not found
                gridView.setSelection(row);
            }
            pendingSelectId = -1;
        }

        // AlbumAdapter is a separate adapter wrapping cursorAdapter, so it needs its own
        // notification for the grid to redraw.
        if (albumAdapter != null)
            albumAdapter.notifyDataSetChanged();
    }

    /**
     * A negative rowId opens the dialog for a new album. The hidden "_id" field carries the
     * album's row id through the dialog as text, and the save step decides between insert and
     * update from it.
     */
    private void editAlbum(final long rowId) {
        if(getActivity() == null)
            return;

        AlbumTable albumTable = (AlbumTable)db.findTable("album");

        final AlbumItem item = albumTable.getAlbum(db, rowId);
        final EditDialogFragment editFragment = new EditDialogFragment();
        boolean isNew = (rowId < 0);
        Bundle args = new Bundle();
        args.putBoolean("is_new", isNew);
        args.putInt("customView", R.layout.edit_text);
        // The view id of -1 means the field has no widget; it only stores the id string.
        editFragment.addField(new DialogField("_id", -1, -1,
                "", String.valueOf(item.rowId)){
        });

        // name must not be blank
        editFragment.addField(new DialogField("name", R.id.editName, -1,
                getString(R.string.invalid_name, getString(R.string.text_coin_album)),
                item.name){
            // Adds the rule that the name must not be blank after trimming, on top of the base
            // field checks.
            @Override
            public boolean isValid() {
                return super.isValid()
                        && ! getValue().trim().isEmpty();
            }
        });
        editFragment.setArguments(args);

        editFragment.secondaryListener = (dialog, bundle) -> dialog.dismiss();

        editFragment.contentListener = (dialog, bundle) -> {
            // The id text is parsed back to a long here. A non-numeric value would throw
            // NumberFormatException.
            long albumId = Long.parseLong(editFragment.getFieldValue("_id"));
            ContentValues contentValues = new ContentValues();
            String name = editFragment.getFieldValue("name");
            contentValues.put("name", name);
            // "_id" is put in the values only for an existing row, so an insert lets the database
            // assign the key.
            if(albumId > 0)
                contentValues.put("_id", albumId);

            // The image path starts empty; pictures are set separately through SetPictureTask.
            AlbumItem album = new AlbumItem(albumId, name, "");
            new SaveAlbumTask(AlbumFragment.this, album).execute(contentValues);

            dialog.dismiss();
        };

        editFragment.show(getActivity().getSupportFragmentManager(), "edit_row");
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        cursorAdapter.swapCursor(null);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // The add action reuses the edit dialog with -1, meaning no existing row.
        if (id == R.id.action_add) {
            editAlbum(-1);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.album_grid, container, false);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        gridView = (GridView)view.findViewById(R.id.gridview);

        // init loader
        androidx.loader.app.LoaderManager loaderManager = androidx.loader.app.LoaderManager.getInstance(this);
        // Calls initLoader only when no loader exists yet, so a retained or still-running loader
        // keeps its data. A pending registry flag then forces a single restart, and clearing the
        // flag first means the restart happens only once.
        Loader loader = loaderManager.getLoader(loaderId);
        if(loader == null) {
            loaderManager.initLoader(loaderId, null, this);
        }
        loaderState.register(new CheckedItem(loaderId));
        if(loaderState.isChecked(loaderId)) {
            loaderState.setChecked(loaderId, false);
            loaderManager.restartLoader(loaderId, null, this);
        }

        // The adapter is attached after the loader setup, so a cursor that is already loaded is
        // shown at once.
        gridView.setAdapter(albumAdapter);

        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                AlbumTable albumTable = (AlbumTable)db.findTable("album");
                // The id comes from AlbumAdapter.getItemId, which is 0 for the leading cell, so
                // tapping it looks up album 0.
                mListener.onAlbumSelected(albumTable.getAlbum(db, id));
            }
        });
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The cast throws ClassCastException if the host activity does not implement
        // AlbumListener.
        mListener = (AlbumListener) context;
    }

    /**
     * Builds a popup with three entries (edit, picture, delete), each acting on the same rowId.
     */
    private void showItemMenu(View view, final long rowId) {
        PopupMenu popup = new PopupMenu(context, view);
        popup.getMenu().add(0, 2002, 0, R.string.menu_edit)
                .setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem menuItem) {
                        editAlbum(rowId);
                        return true;
                    }
                });
        popup.getMenu().add(0, 2008, 0, R.string.picture)
                .setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem menuItem) {
                        openPhotoActivity(rowId);
                        return true;
                    }
                });
        popup.getMenu().add(0, 2003, 0, R.string.menu_delete)
                .setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem menuItem) {
                        deleteAlbum(rowId);
                        return true;
                    }
                });
        popup.show();
    }

    private void deleteAlbum(long rowId) {
        // Wrapped in single-element arrays because the database helpers and the listener take id
        // lists.
        final Long[] albumIds = {rowId};
        final String[] referenceUpdateTables = {"coin"};
        final String[] referenceDeleteTables = {"album"};
        // The result decides the delete path: when the album is referenced, the task clears
        // references through nullifyReferences; otherwise it deletes the rows directly. The same
        // flag also goes to the confirmation dialog.
        final boolean referenced = db.anyReferenced(referenceUpdateTables, referenceDeleteTables, albumIds);
        PositiveDialogListener action = (dialog, bundle) -> new DeleteAlbumTask(AlbumFragment.this, albumIds,
                referenceUpdateTables, referenceDeleteTables, referenced).execute(albumIds);

        // The task runs only when the user confirms through this dialog.
        Preferences.confirmDelete(getActivity(), referenced, Preferences.premiumActive, action);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        switch (requestCode) {
            // result of PhotoActivity
            case 102:
                // A cancelled picture screen or one with no extras changes nothing. Otherwise
                // SetPictureTask reads "id" and "picture_path" from the returned bundle.
                if (resultCode == Activity.RESULT_OK) {
                    Bundle bundle = intent.getExtras();
                    if (bundle != null) {
                        new SetPictureTask(this, bundle).execute();
                    }
                }
                break;
        }
    }
    /**
     * This interface must be implemented by activities that contain this
     * fragment to allow an interaction in this fragment to be communicated
     * to the activity.
     */
    interface AlbumListener {
        /**
         * onAlbumSelected receives the tapped grid item. onAlbumChanged receives operation 1 for a
         * newly saved album, 2 for an updated one, and 0 for a delete with a null item, together
         * with the affected ids.
         */
        void onAlbumSelected(AlbumItem id);
        void onAlbumChanged(AlbumItem id, int operation, Long[] ids);
    }

    /**
     * Position 0 is a fixed cell labeled with the coins string; position n greater than 0 maps to
     * cursor row n-1. For example, three albums give four cells, and position 2 reads cursor row
     * 1. The count is the cursor count plus one, so an empty cursor still shows one cell.
     */
    private class AlbumAdapter extends BaseAdapter {
        Context context;
        AlbumFragment.AlbumCursorAdapter cursorAdapter;

        AlbumAdapter(Context context, AlbumFragment.AlbumCursorAdapter cursorAdapter) {
            this.context = context;
            this.cursorAdapter = cursorAdapter;
        }

        @Override
        public int getCount() {
            return cursorAdapter.getCount() + 1;
        }

        @Override
        public Object getItem(int position) {
            AlbumItem album = null;
            if (position > 0) {
                Cursor cursor = (Cursor) cursorAdapter.getItem(position - 1);
                album = new AlbumItem(cursor);
            } else {
                // The leading cell is represented by a default AlbumItem.
                album = new AlbumItem();
            }
            return album;
        }

        @Override
        public long getItemId(int position) {
            if (position > 0) {
                Cursor cursor = (Cursor) cursorAdapter.getItem(position - 1);
                return Database.getLongColumn(cursor, "_id");
            }
            // The leading cell reports id 0, which is what the grid click handler passes on.
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // The leading cell uses the same layout and the same ItemViewHolder tag as album
            // cells. A recycled view can therefore move between this branch and the cursor
            // adapter's bindView.
            if (position == 0) {
                ItemViewHolder holder;
                if (convertView == null) {
                    LayoutInflater inflater = ((Activity) context).getLayoutInflater();
                    convertView = inflater.inflate(R.layout.album_item_view, parent, false);

                    holder = new ItemViewHolder();
                    holder.textId = (TextView)convertView.findViewById(R.id.albumId);
                    holder.textName = (TextView)convertView.findViewById(R.id.albumName);
                    holder.imageFront = (ImageView)convertView.findViewById(R.id.albumImage);
                    holder.imageBack = (ImageView)convertView.findViewById(R.id.albumFunc);
                    convertView.setTag(holder);
                } else {
                    holder = (ItemViewHolder) convertView.getTag();
                }
                holder.textName.setText(AlbumFragment.this.getString(R.string.menu_coins));
                // Hides the menu icon so the leading cell has no edit, picture or delete menu.
                holder.imageBack.setVisibility(View.GONE);
            } else {
                convertView = cursorAdapter.getView(position - 1, convertView, parent);
            }
            return convertView;
        }
    }

    /**
     * Binds album rows into the holder-tagged views that getView creates. Because getView always
     * hands super.getView a non-null view, CursorAdapter only calls bindView and never newView.
     */
    private class AlbumCursorAdapter extends androidx.cursoradapter.widget.CursorAdapter {
        private final Context context;
        /**
         * Column indexes are resolved on the first bind and reused for every later cursor. Every
         * cursor swapped in must therefore have the same column order.
         */
        boolean columnsResolved = false;
        private int idColumn;
        private int nameColumn;
        private int imgColumn;

        AlbumCursorAdapter(Context context) {
            super(context, null, 0);
            this.context = context;
        }

        @Override
        public void bindView(View view, Context context, Cursor cursor) {
            if (! columnsResolved && cursor != null) {
                idColumn = cursor.getColumnIndex("_id");
                nameColumn = cursor.getColumnIndex("name");
                imgColumn = cursor.getColumnIndex("img");
                columnsResolved = true;
            }
            ItemViewHolder holder = (ItemViewHolder) view.getTag();
            if (holder != null) {
                long id = Database.getLongAt(cursor, idColumn);
                String name = Database.getStringAt(cursor, nameColumn);
                String img = Database.getStringAt(cursor, imgColumn);
                final AlbumItem album = new AlbumItem(id, name, img);
                holder.textId.setText(String.valueOf(album.rowId));
                // Only positive ids get a name and the menu icon; any other row is shown like the
                // leading cell.
                if (album.rowId > 0) {
                    holder.textName.setText(album.name);
                    holder.imageBack.setVisibility(View.VISIBLE);

                    if (! TextUtils.isEmpty(album.imagePath)) {
                        // Row height is scaled from the stored image before the image is loaded;
                        // R.drawable.icon is passed to displayImage as the fallback.
                        int height = settings.getScaledRowHeight(album.imagePath);
                        ImageUtils.displayImage(context,
                                false, false,
                                album.imagePath, R.drawable.icon,
                                height,
                                holder.imageFront, settings.notifications);
                    } else {
                        // Without an image path, the icon is looked up by its resource name.
                        final int displayId = AlbumFragment.this.getResources().getIdentifier("com.lormetix.coincollectionmanager:drawable/icon", null, null);
                        holder.imageFront.setImageResource(displayId);
                    }
                    holder.imageBack.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // The captured album.rowId ties the popup to the row bound at this
                            // moment, even after the view is recycled.
                            showItemMenu(v, album.rowId);
                        }
                    });
                } else {
                    holder.textName.setText(AlbumFragment.this.getString(R.string.menu_coins));
                    holder.imageBack.setVisibility(View.GONE);
                }
            }
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // The holder is attached before calling super, so bindView always finds its tag.
            if (convertView == null) {
                LayoutInflater inflater = ((Activity) context).getLayoutInflater();
                convertView = inflater.inflate(R.layout.album_item_view, parent, false);

                ItemViewHolder holder = new ItemViewHolder();
                holder.textId = (TextView)convertView.findViewById(R.id.albumId);
                holder.textName = (TextView)convertView.findViewById(R.id.albumName);
                holder.imageFront = (ImageView)convertView.findViewById(R.id.albumImage);
                holder.imageBack = (ImageView)convertView.findViewById(R.id.albumFunc);
                convertView.setTag(holder);
            }
            return super.getView(position, convertView, parent);
        }

        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent) {
            return null;//views are created in getView
        }

        @Override
        public int getViewTypeCount() {
            // One view type matches the single layout used by both adapters.
            return 1;
        }
    }

    /**
     * Static so the loader holds no reference to the fragment. The query runs off the main thread
     * and returns the album table's SQL result.
     */
    private static class AlbumCursorLoader extends androidx.loader.content.CursorLoader {
        Database db;
        AlbumCursorLoader(Context context) {
            super(context);
            db = Database.getInstance(context);
        }

        @Override
        public Cursor loadInBackground() {
            BaseTable albumTable = db.findTable("album");
            return db.rawQuery(albumTable.getSql());
        }
    }

    /**
     * The weak reference lets the fragment be collected while the task runs; if it is gone, both
     * steps do nothing.
     */
    private static class SaveAlbumTask extends AsyncTask<ContentValues, Void, Void> {
        private WeakReference<AlbumFragment> fragmentRef;
        private AlbumItem item;
        private boolean isNew;

        SaveAlbumTask(AlbumFragment context, AlbumItem item) {
            fragmentRef = new WeakReference<>(context);
            this.item = item;
            // isNew is true only for id 0; any other id is reported as an update.
            isNew = (item.rowId == 0);
        }

        @Override
        protected Void doInBackground(ContentValues... params) {
            AlbumFragment fragment = getFragment();
            if (fragment == null)
                return null;

            // A positive id updates that row. Any other id inserts a row, and the new id is
            // written back into item, so the reload selects it and the listener gets the real id.
            if (item.rowId > 0) {
                fragment.db.updateRow("album", params[0]);
            } else
                item.rowId = fragment.db.insertRow("album", params[0]);

            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            AlbumFragment fragment = getFragment();
            if (fragment == null)
                return;

            // Reloads first, then notifies the listener, using operation 1 for new and 2 for
            // updated.
            fragment.reloadAlbums(item.rowId);

            fragment.mListener.onAlbumChanged(item, isNew ? 1 : 2, new Long[] {item.rowId});
        }

        private AlbumFragment getFragment(){
            return fragmentRef.get();
        }
    }
    /**
     * Stores the returned picture path in the album's "img" column, then reloads the grid with
     * that album selected.
     */
    private static class SetPictureTask extends AsyncTask<Void, Void, Void> {
        private WeakReference<AlbumFragment> fragmentRef;
        private String picturePath;
        private long albumId;

        SetPictureTask(AlbumFragment context, Bundle bundle) {
            fragmentRef = new WeakReference<>(context);
            picturePath = bundle.getString("picture_path");
            albumId = bundle.getLong("id");
        }

        @Override
        protected Void doInBackground(Void... params) {
            AlbumFragment fragment = getFragment();
            if (fragment == null)
                return null;

            ContentValues values = new ContentValues();
            values.put("_id", albumId);
            values.put("img", picturePath);

            fragment.db.updateRow("album", values);

            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            AlbumFragment fragment = getFragment();
            if (fragment != null)
                fragment.reloadAlbums(albumId);
        }

        private AlbumFragment getFragment(){
            return fragmentRef.get();
        }
    }
    /**
     * Removes the albums in the background, using either the reference-nullifying path or a plain
     * delete. It then reloads and reports operation 0.
     */
    private static class DeleteAlbumTask extends AsyncTask<Long, Void, Void> {
        private WeakReference<AlbumFragment> fragmentRef;
        private Long[] albumIds;
        private String[] referenceUpdateTables;
        private String[] referenceDeleteTables;
        private boolean deleteReferences;

        DeleteAlbumTask(AlbumFragment favorites, Long[] rowIds,
                        String[] referenceUpdateTables, String[] referenceDeleteTables, boolean deleteReferences) {
            fragmentRef = new WeakReference<>(favorites);
            this.albumIds = rowIds;
            this.referenceUpdateTables = referenceUpdateTables;
            this.referenceDeleteTables = referenceDeleteTables;
            this.deleteReferences = deleteReferences;
        }

        @Override
        protected Void doInBackground(Long... params) {
            AlbumFragment fragment = getFragment();
            if (fragment == null)
                return null;

            if (deleteReferences)
                fragment.db.nullifyReferences("album", "_id", referenceUpdateTables, referenceDeleteTables, albumIds);
            else
                fragment.db.deleteWhereIn("album", "_id", albumIds);

            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            AlbumFragment fragment = getFragment();
            if (fragment == null)
                return;

            // -1 leaves nothing to select, since the deleted row is gone.
            fragment.reloadAlbums(-1);

            fragment.mListener.onAlbumChanged(null, 0, albumIds);
        }

        private AlbumFragment getFragment(){
            return fragmentRef.get();
        }
    }
    /**
     * Preferences instance from onCreate; bindView reads row heights and the notifications value
     * from it.
     */
    private Preferences settings;

    /**
     * Starts as the no-op listener, so callbacks before onAttach or after onDetach do nothing.
     */
    private AlbumListener mListener = sNoOpAlbumListener;
    private static AlbumListener sNoOpAlbumListener = new AlbumListener() {

        @Override
        public void onAlbumSelected(AlbumItem albumItem) {

        }

        @Override
        public void onAlbumChanged(AlbumItem album, int operation, Long[] ids) {
            //nop
        }
    };
}
