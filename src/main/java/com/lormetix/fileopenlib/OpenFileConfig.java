/*
 * Carries the settings for a file-open screen: path and title texts, root directory, display and
 * selection flags, a mode number and drawable ids for the icons. Instances come only from
 * newBuilder, whose inner Builder writes straight into the enclosing object and returns it from
 * build, or from the Parcelable CREATOR. Only part of the state crosses a Parcel; the rest is
 * rebuilt from the same defaults on both construction paths.
 */
package com.lormetix.fileopenlib;

import android.os.Parcel;
import android.os.Parcelable;

public class OpenFileConfig implements Parcelable {

    /**
     * path and title start empty, and setPathAndTitle sets both to the same string.
     */
    private String path = "";
    private String title = "";

    /**
     * subtitle changes only through setSubtitle and is not written to the Parcel.
     */
    private String subtitle = "";
    /**
     * description has no setter here; it is written to and read from the Parcel as it stands.
     */
    private String description = "";

    /**
     * The boxed flags are filled by both constructors. writeToParcel unboxes showHidden,
     * multiSelect, showThumbnails and allowCreate, so the Builder must not set those to null.
     */
    private String rootDir;
    private Boolean showHidden;
    private Boolean multiSelect;
    private int mode;
    private int folderIcon;
    private int sdFolderIcon;
    private int folderIconAlt;
    private int listFolderIcon;
    private int imageIcon;
    private int videoIcon;
    private int audioIcon;
    private int fileIcon;
    private int phoneIcon;
    private int sdIcon;
    private int defaultIcon;
    private Boolean showThumbnails;
    private Boolean allowCreate;
    private Boolean confirmOnSelect;
    private Boolean disableAnimation;

    /**
     * The single argument goes into both path and title.
     */
    void setPathAndTitle(String title) {
        this.path = title;
        this.title = title;
    }

    void setTitle(String title) {
        this.title = title;
    }

    void setSubtitle(String title) {
        this.subtitle = title;
    }

    /**
     * Defaults: hidden files not shown, single selection, mode 0, empty root, stock drawable
     * icons, defaultIcon 0, and confirmation on select.
     */
    private OpenFileConfig() {
        showHidden = false;
        multiSelect = false;
        rootDir = "";
        mode = 0;
        folderIcon = R.drawable.ic_folder_open_black_24dp;
        sdFolderIcon = R.drawable.ic_folder_in_sd_black_24dp;
        folderIconAlt = R.drawable.ic_folder_open_black_24dp;
        // listFolderIcon takes folderIconAlt's value at construction.
        listFolderIcon = folderIconAlt;
        imageIcon = R.drawable.ic_image_black_24dp;
        videoIcon = R.drawable.ic_videocam_black_24dp;
        audioIcon = R.drawable.ic_audiotrack_black_24dp;
        fileIcon = R.drawable.ic_insert_drive_file_black_24dp;
        phoneIcon = R.drawable.ic_smartphone_black_24dp;
        sdIcon = R.drawable.ic_sd_storage_black_24dp;
        defaultIcon = 0;
        showThumbnails = false;
        allowCreate = false;
        confirmOnSelect = true;
        disableAnimation = false;
    }

    /**
     * Parcelable requires this; createFromParcel delegates to the Parcel constructor.
     */
    public static final Creator<OpenFileConfig> CREATOR = new Creator<OpenFileConfig>() {
        @Override
        public OpenFileConfig createFromParcel(Parcel in) {
            return new OpenFileConfig(in);
        }

        @Override
        public OpenFileConfig[] newArray(int size) {
            return new OpenFileConfig[size];
        }
    };

    /**
     * Sets the same defaults as the no-argument constructor before reading, so every field not
     * read from the Parcel keeps its default.
     */
    private OpenFileConfig(Parcel in) {
        showHidden = false;
        multiSelect = false;
        rootDir = "";
        mode = 0;
        folderIcon = R.drawable.ic_folder_open_black_24dp;
        sdFolderIcon = R.drawable.ic_folder_in_sd_black_24dp;
        folderIconAlt = R.drawable.ic_folder_open_black_24dp;
        listFolderIcon = folderIconAlt;
        imageIcon = R.drawable.ic_image_black_24dp;
        videoIcon = R.drawable.ic_videocam_black_24dp;
        audioIcon = R.drawable.ic_audiotrack_black_24dp;
        fileIcon = R.drawable.ic_insert_drive_file_black_24dp;
        phoneIcon = R.drawable.ic_smartphone_black_24dp;
        sdIcon = R.drawable.ic_sd_storage_black_24dp;
        defaultIcon = 0;
        showThumbnails = false;
        allowCreate = false;
        confirmOnSelect = true;
        disableAnimation = false;

        // Read order must match writeToParcel exactly: path, title, description, rootDir,
        // showHidden, multiSelect, mode, showThumbnails, allowCreate. Subtitle, icons and the
        // other flags come back as defaults.
        path = in.readString();
        title = in.readString();
        description = in.readString();
        rootDir = in.readString();
        // Booleans travel as ints: 1 reads as true, and any other value as false.
        showHidden = in.readInt() == 1;
        multiSelect = in.readInt() == 1;
        mode = in.readInt();
        showThumbnails = in.readInt() == 1;
        allowCreate = in.readInt() == 1;
    }

    @Override
    public int describeContents() {
        // No file descriptors are written, so 0.
        return 0;
    }

    String getRootDir() {
        return rootDir;
    }
    int getFileIcon() {
        return fileIcon;
    }
    int getFolderIcon() {
        return folderIcon;
    }
    int getSdFolderIcon() {
        return sdFolderIcon;
    }
    int getFolderIconAlt() {
        return folderIconAlt;
    }
    int getListFolderIcon() {
        return listFolderIcon;
    }
    int getImageIcon() {
        return imageIcon;
    }
    int getVideoIcon() {
        return videoIcon;
    }
    int getAudioIcon() {
        return audioIcon;
    }
    int getPhoneIcon() {
        return phoneIcon;
    }
    int getSdIcon() {
        return sdIcon;
    }
    int getDefaultIcon() {
        return defaultIcon;
    }
    String getPath() {
        return path;
    }
    String getTitle() {
        return title;
    }
    String getSubtitle() {
        return subtitle;
    }
    Boolean getShowHidden() {
        return showHidden;
    }
    int getMode() {
        return mode;
    }
    Boolean getShowThumbnails() {
        return showThumbnails;
    }
    Boolean getAllowCreate() { return allowCreate; }
    Boolean getConfirmOnSelect() {
        return confirmOnSelect;
    }
    Boolean getDisableAnimation() { return disableAnimation; }

    public static Builder newBuilder() {
        // The expression ties a new Builder to a fresh config, and each Builder changes only that
        // one object.
        return new OpenFileConfig().new Builder();
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        // This write order is the contract the Parcel constructor reads back, so a new field has
        // to go in the same position in both.
        parcel.writeString(path);
        parcel.writeString(title);
        parcel.writeString(description);
        parcel.writeString(rootDir);
        // true is written as 1 and false as 0.
        parcel.writeInt(showHidden ? 1 : 0);
        parcel.writeInt(multiSelect ? 1 : 0);
        parcel.writeInt(mode);
        parcel.writeInt(showThumbnails ? 1 : 0);
        parcel.writeInt(allowCreate ? 1 : 0);
    }

    /**
     * As a non-static inner class, the Builder's setters write the enclosing config directly.
     */
    public class Builder {

        private Builder() {
        }

        /**
         * For example, setPathAndTitle("Download") makes both path and title "Download".
         */
        public Builder setPathAndTitle(String path) {
            OpenFileConfig.this.path = path;
            OpenFileConfig.this.title = path;
            return this;
        }

        public Builder setShowHidden(Boolean show_hidden) {
            OpenFileConfig.this.showHidden = show_hidden;
            return this;
        }
        public Builder setMultiSelect(Boolean multi_select) {
            OpenFileConfig.this.multiSelect = multi_select;
            return this;
        }
        public Builder setMode(int mode) {
            OpenFileConfig.this.mode = mode;
            return this;
        }
        public Builder setShowThumbnails(Boolean showThumbnails) {
            OpenFileConfig.this.showThumbnails = showThumbnails;
            return this;
        }
        public Builder setAllowCreate(Boolean allowCreate) {
            OpenFileConfig.this.allowCreate = allowCreate;
            return this;
        }

        /**
         * build returns the same object the setters changed, not a copy, so calling a setter after
         * build still changes that config.
         */
        public OpenFileConfig build() {
            return OpenFileConfig.this;
        }
    }
}
