/*
 * Shows a dialog fragment that lets the user browse storage folders and pick a file, or a folder
 * in showThumbnails mode, and reports the choice to a FileSelectedListener. onCreateDialog builds
 * the list, turns mode bits into type filters and calls refreshEntries. refreshEntries reads the
 * current directory from the config's title, then lists, filters and sorts its contents into the
 * shared entries list and notifies the adapter. Clicking a folder row writes its path back into
 * the config's title and refreshes, so the config object holds the navigation state. The adapter,
 * filter list and icon fields are all set in onCreateDialog, which must run before entries are
 * refreshed or rows are bound.
 */
package com.lormetix.fileopenlib;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.text.TextUtils;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.core.os.EnvironmentCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import java.io.File;
import java.io.FilenameFilter;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class FileOpenDialog extends DialogFragment {

    /**
     * Binds FileEntry rows, inflating the detailed or plain row layout once per recycled view and
     * caching its child views in a ViewHolder stored as the view's tag.
     */
    private class FileAdapter extends ArrayAdapter<FileEntry> {
        private final Context context;

        FileAdapter(Context context, List<FileEntry> entries) {
            super(context, 0, entries);
            this.context = context;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            FileEntry entry;
            entry = getItem(position);

            // Layout and background are chosen only when a view is first created; recycled views
            // keep them.
            if (convertView == null) {
                if (detailedView) {
                    convertView = LayoutInflater.from(context).inflate(R.layout.row_detailed_view, parent, false);
                } else convertView = LayoutInflater.from(context).inflate(R.layout.row_view, parent, false);

                ViewHolder holder = new ViewHolder();
                holder.nameView = convertView.findViewById(R.id.textFileName);
                holder.iconView = convertView.findViewById(R.id.image);

                if (detailedView) {
                    holder.dateView = convertView.findViewById(R.id.textFileDate);
                    holder.sizeView = convertView.findViewById(R.id.textFileSize);
                }

                convertView.setBackgroundResource(rowBackgroundResource);
                convertView.setTag(holder);
            }

            ViewHolder holder = (ViewHolder) convertView.getTag();
            holder.nameView.setText(entry.getPath());
            if (detailedView) {
                // A size or date of zero, as given to folder and storage entries, shows blank text
                // instead of a formatted value.
                if (entry.getSize() != 0)
                    holder.sizeView.setText(FileUtils.formatSize(entry.getSize()));
                else holder.sizeView.setText("");
                if (entry.getModified() != 0)
                    holder.dateView.setText(FileUtils.formatDate(entry.getModified()));
                else holder.dateView.setText("");
            }

            // Entries with isReadable set are treated as folders. Writable ones get the root
            // icons, ones with an empty parent path get the storage icons, and the rest get the
            // folder icons, each with an alternative icon when isHidden is set.
            if (entry.isReadable()) {
                if (entry.isWritable()) {
                    if (entry.isHidden()) holder.iconView.setImageDrawable(externalRootIcon);
                    else holder.iconView.setImageDrawable(rootIcon);
                } else if (TextUtils.isEmpty(entry.getParentPath())) {
                    if (entry.isHidden()) holder.iconView.setImageDrawable(externalStorageIcon);
                    else holder.iconView.setImageDrawable(storageIcon);
                } else {
                    if (entry.isHidden()) holder.iconView.setImageDrawable(externalFolderIcon);
                    else holder.iconView.setImageDrawable(folderIcon);
                }
            } else {
                Drawable defaultDrawable;

                // 2 = image, 4 = video, 8 = audio
                switch (entry.getKind()) {
                    case 2:
                        defaultDrawable = imageFileIcon;
                        break;
                    case 4:
                        defaultDrawable = videoFileIcon;
                        break;
                    case 8:
                        defaultDrawable = audioFileIcon;
                        break;
                    default:
                        defaultDrawable = fileIcon;
                }
                // Other entries get a placeholder chosen by kind, and loadThumbnail receives the
                // entry name, that placeholder and a size of 120 for the icon view.
                FileUtils.loadThumbnail(getActivity(), entry.getName(), defaultDrawable, 120, holder.iconView);
            }

            return convertView;
        }
    }
    /**
     * Caches a row's child views; dateView and sizeView stay null unless the detailed layout was
     * inflated.
     */
    private class ViewHolder {
        TextView nameView;
        TextView dateView;
        TextView sizeView;
        ImageView iconView;
    }
    /**
     * Set by enableDetailedView; it chooses the row layout and whether size and date are filled
     * in.
     */
    private boolean detailedView = false;
    /**
     * These icons are loaded in onCreateDialog from config resources and read by the adapter for
     * each row.
     */
    private Drawable folderIcon;
    private Drawable externalFolderIcon;
    private Drawable rootIcon;
    private Drawable externalRootIcon;
    private Drawable storageIcon;
    private Drawable externalStorageIcon;
    private Drawable fileIcon;
    private Drawable imageFileIcon;
    private Drawable videoFileIcon;
    private Drawable audioFileIcon;
    /**
     * Backing list shared with the adapter; refreshEntries clears and refills it in place, so the
     * adapter keeps seeing the same list object.
     */
    private List<FileEntry> entries = new ArrayList<>();
    private FileAdapter adapter;
    /**
     * Zero means unset; onCreateDialog replaces it with the light selector.
     */
    private int rowBackgroundResource;
    private FileSelectedListener listener;
    private OpenFileConfig config;
    /**
     * Parsed from mode bits 2, 4 and 8 in onCreateDialog and passed to FileUtils.matchesTypes by
     * the listing filter.
     */
    private String[] fileTypeFilters;
    /**
     * Uses the subtitle instead of the title when disableAnimation is set. An empty result falls
     * back to the select-folder text in showThumbnails mode and to the select-file text otherwise.
     */
    private String getDialogTitle() {
        String title = config.getDisableAnimation() ? config.getSubtitle() : config.getTitle();
        if(TextUtils.isEmpty(title)) {
            if (config.getShowThumbnails())
                return getString(R.string.select_folder);
            else return getString(R.string.select_file);
        }
        return title;
    }
    /**
     * Rebuilds entries for the directory held in the config's title, updates the subtitle and
     * notifies the adapter; adapter and fileTypeFilters must already be set.
     */
    private void refreshEntries() {
        entries.clear();

        String internalStorage = Environment.getExternalStorageDirectory().toString();
        Boolean internalStoragePresent = !TextUtils.isEmpty(internalStorage);

        // The secondary volume comes from the SECONDARY_STORAGE environment variable, or else from
        // the first path returned by findStorageVolumes.
        String externalStorage = System.getenv("SECONDARY_STORAGE");
        Boolean externalStoragePresent = !TextUtils.isEmpty(externalStorage);
        if(!externalStoragePresent) {
            String[] fallbackStorages = findStorageVolumes();
            if(fallbackStorages.length != 0) {
                externalStorage = fallbackStorages[0];
                externalStoragePresent = !TextUtils.isEmpty(externalStorage);
            }
        }

        File file;

        String path = config.getTitle();
        // With no current path and both storages present, only the two storage roots are listed,
        // with a cleared subtitle. With one storage, that storage becomes the start path; with
        // none, nothing is listed.
        if(TextUtils.isEmpty(path)) {
            if(internalStoragePresent && externalStoragePresent) {
                file = new File(externalStorage);
                file = new File(internalStorage);
                config.setSubtitle("");
                entries.add(new FileEntry("", internalStorage, getString(R.string.internal_sd), true, false, false, 0, 0, 0));
                entries.add(new FileEntry("", externalStorage, getString(R.string.external_sd), true, false, true, 0, 0, 0));
                adapter.notifyDataSetChanged();

                return;
            } else if(internalStoragePresent) {
                path = internalStorage;
                config.setPathAndTitle(path);
            } else if(externalStoragePresent) {
                path = externalStorage;
                config.setPathAndTitle(path);
            } else {
                return;
            }
        }

        file = new File(path);
        // A missing or non-directory path leaves the list empty when allowCreate is set. Otherwise
        // browsing restarts at internal storage, then at external storage.
        if(!file.isDirectory() || !file.exists()) {
            if(config.getAllowCreate()) {
                adapter.notifyDataSetChanged();
                return;
            }
            if(internalStoragePresent) {
                path = internalStorage;
                config.setPathAndTitle(path);
            } else if(externalStoragePresent) {
                path = externalStorage;
                config.setPathAndTitle(path);
            } else {
                return;
            }

            file = new File(path);
        }

        String absolutePath = file.getAbsolutePath();
        Boolean isExt = false;
        String subTitle;
        subTitle = "";
        // The subtitle is the path relative to the storage root it lies under, with the leading
        // slash cut, or the storage label at the root itself. For root /storage/emulated/0 and
        // path /storage/emulated/0/Download it is Download. External storage is checked first, and
        // once isExt is set the internal check is skipped.
        if(externalStoragePresent && absolutePath.startsWith(externalStorage)) {
            isExt = true;
            subTitle = absolutePath.substring(externalStorage.length());
            if(TextUtils.isEmpty(subTitle)) {
                subTitle = getString(R.string.external_sd);
            } else if(subTitle.startsWith("/")) {
                subTitle = subTitle.substring(1);
            }
        }
        if(internalStoragePresent && !isExt) {
            if(absolutePath.startsWith(internalStorage)) {
                subTitle = absolutePath.substring(internalStorage.length());
                if(TextUtils.isEmpty(subTitle)) {
                    subTitle = getString(R.string.internal_sd);
                } else if(subTitle.startsWith("/")) {
                    subTitle = subTitle.substring(1);
                }
            }
        }

        config.setSubtitle(subTitle);

        // When allowCreate is set, a '..' entry appears only with confirmOnSelect and when the
        // path differs from the config's path.
        if(config.getAllowCreate()) {
            if (config.getConfirmOnSelect() && !path.equals(config.getPath())) {
                entries.add(new FileEntry(file.getParent(), path, "..", true, false, isExt, 0, 0, 0));
            }
        } else {
            // With both storages present, a storage root gets a '..' entry whose parent argument
            // is empty, so choosing it clears the path and the next refresh shows the two roots.
            // With internal storage only, its root gets no '..' entry.
            if (internalStoragePresent && externalStoragePresent) {
                if(!path.equals(internalStorage) && !path.equals(externalStorage)) {
                    entries.add(new FileEntry(file.getParent(), path, "..", true, false, isExt, 0, 0, 0));
                } else {
                    entries.add(new FileEntry("", path, "..", true, false, isExt, 0, 0, 0));
                }
            } else if (!path.equals(internalStorage)) {
                entries.add(new FileEntry(file.getParent(), path, "..", true, false, isExt, 0, 0, 0));
            }
        }

        File[] list;
        Context appContext = getActivity();

        // Mode bits: 1 accepts every file, 0x10 adds .xls names, 0x20 adds .pdf names, and the
        // type filters built in onCreateDialog cover bits 2, 4 and 8.
        int mode = config.getMode();
        final boolean showAllFiles = (mode & 1) == 1;
        list = file.listFiles(new FilenameFilter() {
            @Override
            public boolean accept(File dir, String filename) {
                File sel = new File(String.format("%s/%s", dir.getPath(), filename));
                // Hidden folders are skipped unless showHidden is set. Folders are kept unless
                // allowCreate is set without confirmOnSelect.
                if (sel.isDirectory()) {
                    if(!config.getShowHidden() && sel.isHidden())
                        return false;
                    return !config.getAllowCreate() || config.getConfirmOnSelect();
                } else {
                    // In showThumbnails mode only folders are listed, matching the folder-only OK
                    // button.
                    if(config.getShowThumbnails())
                        return false;

                    boolean result = showAllFiles;
                    if(!result && (mode & 0x10) == 0x10) {
                        result = sel.getName().matches(".*\\.xls");
                    }
                    if(!result && (mode & 0x20) == 0x20) {
                        result = sel.getName().matches(".*\\.pdf");
                    }
                    if(!result) {
                        result = FileUtils.matchesTypes(appContext, sel, fileTypeFilters);
                    }

                    // A non-empty rootDir is applied, after the other checks pass, as a regular
                    // expression that the whole file name must match. For rootDir IMG_.*,
                    // photo.jpg is dropped even when mode bit 1 is set.
                    if(result && !TextUtils.isEmpty(config.getRootDir())) {
                        result = sel.getName().matches(config.getRootDir());
                    }

                    return result;
                }
            }
        });

        // listFiles returns null when the directory can't be read, so an empty listing is used
        // instead.
        if(list == null) list = new File[0];
        List<File> files;
        files = Arrays.asList(list);
        // Folders sort before files; within each group, entries are ordered by full path using
        // case-sensitive String.compareTo.
        Collections.sort(files, new Comparator<File>() {
            @Override
            public int compare(File f1, File f2) {
                if (f1.isDirectory() && f2.isFile()) return -1; //f1 before f2
                if (f1.isFile() && f2.isDirectory()) return 1; //f1 after f2
                return f1.getPath().compareTo(f2.getPath()); //alphabetically
            }
        });
        for (int i = 0; i < files.size(); i++) {
            Boolean isDir = files.get(i).isDirectory();
            // Kind 0 marks folders and unrecognised files. Image is tested before video and audio,
            // so the first match wins.
            int kind = 0;
            if (!isDir) {
                if (FileUtils.isImage(appContext, files.get(i)))
                    kind = 2;
                else if (FileUtils.isVideo(appContext, files.get(i)))
                    kind = 4;
                else if (FileUtils.isAudio(appContext, files.get(i)))
                    kind = 8;
            }

            // Folders get size 0 so the detailed row leaves their size blank.
            entries.add(new FileEntry(path, files.get(i).getAbsolutePath(), files.get(i).getName(), isDir, files.get(i).isHidden(), isExt, files.get(i).lastModified(), isDir ? 0 : files.get(i).length(), kind));
        }

        adapter.notifyDataSetChanged();
    }
    /**
     * Returns removable-storage root paths, or an empty array when the fragment has no activity.
     */
    public String[] findStorageVolumes() {
        String[] storage;

        FragmentActivity activity = getActivity();
        if (activity == null) {
            storage = new String[0];
            return storage;
        }

        List<String> robust_volumes = new ArrayList<>();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            // Each app-specific directory is cut at /Android to get its volume root; for example,
            // /storage/1A2B-3C4D/Android/data/x/files gives /storage/1A2B-3C4D. The primary
            // storage and any volume that is not removable, or not mounted on older APIs, is
            // skipped.
            File[] mediaDirs = ContextCompat.getExternalFilesDirs(getActivity(), null);
            String external_dir = Environment.getExternalStorageDirectory().getAbsolutePath().toLowerCase();

            for (File file : mediaDirs) {
                if (null == file) continue;
                String path = file.getPath().split("/Android")[0];
                if (path.toLowerCase().startsWith(external_dir))
                    continue;

                boolean addPath = false;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    addPath = Environment.isExternalStorageRemovable(file);
                } else {
                    addPath = Environment.MEDIA_MOUNTED.equals(EnvironmentCompat.getStorageState(file));
                }

                if (addPath) robust_volumes.add(path);
            }

        }

        // The mount output is read only if no volume was found, and the third space-separated
        // field of each line is taken as a mount point.
        if (robust_volumes.isEmpty()) {
            StringBuilder ret = new StringBuilder();
            try {
                Process mount = new ProcessBuilder()
                        .command("mount | grep /dev/block/vold")
                        .redirectErrorStream(true)
                        .start();
                mount.waitFor();


                InputStream in = mount.getInputStream();
                byte[] re = new byte[1024];
                while (in.read(re) != -1) {
                    ret.append(new String(re));
                }
                in.close();
            } catch (Exception ex) {
                ex.printStackTrace();
            }

            if (!ret.toString().trim().isEmpty()) {
                String[] lines = ret.toString().split("\n");
                for (String line : lines) {
                    robust_volumes.add(line.split(" ")[2]);
                }
            }

        }

        // On API 23 and up, only paths ending in a hex pair such as 1a2b-3c4d are kept; on earlier
        // APIs, only paths containing ext or sdcard. After each removal i is stepped back so the
        // shifted element is still checked.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            for (int i = 0; i < robust_volumes.size(); i++) {
                String string = robust_volumes.get(i);
                if (!string.toLowerCase().matches(".*[0-9a-f]{4}[-][0-9a-f]{4}")) {
                    robust_volumes.remove(i);
                    i--;
                }
            }
        } else {
            for (int i = 0; i < robust_volumes.size(); i++) {
                if (!(robust_volumes.get(i).toLowerCase().contains("ext") || robust_volumes.get(i).toLowerCase().contains("sdcard"))) {
                    robust_volumes.remove(i);
                    i--;
                }
            }
        }

        String[] out = new String[robust_volumes.size()];
        for (int i = 0; i < robust_volumes.size(); i++) {
            out[i] = robust_volumes.get(i);
        }

        return out;
    }
    /**
     * Must be called before rows are inflated, since each row's layout is picked from this flag
     * when it is created.
     */
    public FileOpenDialog enableDetailedView() {
        this.detailedView = true;
        return this;
    }
    /**
     * The listener receives the browsed folder path from the OK button, or a file entry's name on
     * click; with no listener set, the dialog just dismisses.
     */
    public FileOpenDialog setListener(FileSelectedListener listener) {
        this.listener = listener;
        return this;
    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps this fragment instance, and with it the config, listener and entries, across
        // configuration changes.
        setRetainInstance(true);
    }
    /**
     * Zero leaves the default selector in place.
     */
    public FileOpenDialog setRowBackgroundResource(int rowBackgroundResource) {
        this.rowBackgroundResource = rowBackgroundResource;
        return this;
    }
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        super.onCreateDialog(savedInstanceState);

        FragmentActivity activity = getActivity();
        LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
        @SuppressLint("InflateParams")
        final View content = inflater.inflate(R.layout.catalog, null, false);
        Point size = new Point();
        WindowManager wm = (WindowManager) getActivity().getSystemService(Activity.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        // The display size is read so the content view's minimum height can be set to the full
        // screen height.
        display.getSize(size);

        if(rowBackgroundResource == 0)
            rowBackgroundResource = R.drawable.list_common_selector_light;
        content.setMinimumHeight(size.y);

        // Without setConfig, a default config is built with allowCreate and showHidden turned off.
        if(config == null) {
            OpenFileConfig.Builder configBuilder = OpenFileConfig.newBuilder();
            configBuilder.setAllowCreate(false);
            configBuilder.setShowHidden(false);
            config = configBuilder.build();
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setView(content);
        // An OK button exists only in showThumbnails mode, and it reports the currently browsed
        // path held in the config's title.
        if(config.getShowThumbnails())
            builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (listener != null)
                        listener.onFileSelected(config.getTitle());
                    getDialog().dismiss();
                }
            });
        builder.setNegativeButton(android.R.string.cancel, null);

        ListView lv = content.findViewById(android.R.id.list);
        // The adapter and fileTypeFilters must be ready before refreshEntries, which notifies the
        // adapter and uses the filters.
        adapter = new FileAdapter(getActivity(), entries);

        StringBuilder filterTypes = new StringBuilder();
        int mode = config.getMode();
        boolean addComma = false;
        // Bits 2, 4 and 8 become a comma-separated list. Mode 0x0E gives image,video,audio, and
        // mode 0x0A gives image,audio.
        if((mode & 2) == 2) {
            filterTypes.append("image");
            addComma = true;
        }
        if((mode & 4) == 4) {
            if(addComma)
                filterTypes.append(",");
            addComma = true;
            filterTypes.append("video");
        }
        if((mode & 8) == 8) {
            if(addComma)
                filterTypes.append(",");
            filterTypes.append("audio");
        }
        this.fileTypeFilters = FileUtils.parseFilterTypes(filterTypes.toString());

        refreshEntries();

        builder.setTitle(getDialogTitle());
        lv.setAdapter(adapter);
        lv.setItemsCanFocus(false);
        lv.setChoiceMode(ListView.CHOICE_MODE_NONE);
        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                FileEntry selection = (FileEntry) parent.getItemAtPosition(position);

                // Folder rows navigate: '..' moves to the stored parent path and other folders to
                // the entry's name, then the list and title refresh. Any other row reports its
                // name and closes the dialog.
                if (selection.isReadable()) {
                    if (selection.getPath().equals(".."))
                        config.setTitle(selection.getParentPath());
                    else
                        config.setTitle(selection.getName());

                    refreshEntries();
                    getDialog().setTitle(getDialogTitle());
                } else {
                    if (listener != null)
                        listener.onFileSelected(selection.getName());
                    getDialog().dismiss();
                }
            }
        });

        // A default icon size of zero loads each icon at a density-based size; any other value is
        // passed as the size. Icons are assigned here, after refreshEntries, and the adapter reads
        // them when rows are bound.
        int defaultIconSize = config.getDefaultIcon();
        if(defaultIconSize == 0) {
            int iconSize = FileUtils.iconSize(activity);
            folderIcon = FileUtils.loadIconForDensity(activity, config.getFolderIcon(), iconSize);
            externalFolderIcon = FileUtils.loadIconForDensity(activity, config.getSdFolderIcon(), iconSize);
            rootIcon = FileUtils.loadIconForDensity(activity, config.getFolderIconAlt(), iconSize);
            externalRootIcon = FileUtils.loadIconForDensity(activity, config.getListFolderIcon(), iconSize);
            fileIcon = FileUtils.loadIconForDensity(activity, config.getFileIcon(), iconSize);
            imageFileIcon = FileUtils.loadIconForDensity(activity, config.getImageIcon(), iconSize);
            videoFileIcon = FileUtils.loadIconForDensity(activity, config.getVideoIcon(), iconSize);
            audioFileIcon = FileUtils.loadIconForDensity(activity, config.getAudioIcon(), iconSize);
            storageIcon = FileUtils.loadIconForDensity(activity, config.getPhoneIcon(), iconSize);
            externalStorageIcon = FileUtils.loadIconForDensity(activity, config.getSdIcon(), iconSize);
        } else {
            folderIcon = FileUtils.loadIcon(activity, config.getFolderIcon(), defaultIconSize);
            externalFolderIcon = FileUtils.loadIcon(activity, config.getSdFolderIcon(), defaultIconSize);
            rootIcon = FileUtils.loadIcon(activity, config.getFolderIconAlt(), defaultIconSize);
            externalRootIcon = FileUtils.loadIcon(activity, config.getListFolderIcon(), defaultIconSize);
            fileIcon = FileUtils.loadIcon(activity, config.getFileIcon(), defaultIconSize);
            imageFileIcon = FileUtils.loadIcon(activity, config.getImageIcon(), defaultIconSize);
            videoFileIcon = FileUtils.loadIcon(activity, config.getVideoIcon(), defaultIconSize);
            audioFileIcon = FileUtils.loadIcon(activity, config.getAudioIcon(), defaultIconSize);
            storageIcon = FileUtils.loadIcon(activity, config.getPhoneIcon(), defaultIconSize);
            externalStorageIcon = FileUtils.loadIcon(activity, config.getSdIcon(), defaultIconSize);
        }

        return builder.create();
    }
    /**
     * Must be set before onCreateDialog. refreshEntries and the click handlers also write the
     * current path and subtitle into this object.
     */
    public FileOpenDialog setConfig(OpenFileConfig config) {
        this.config = config;
        return this;
    }

}
