/*
 * Callback that receives the path chosen in the file-open dialog.
 */
package com.lormetix.fileopenlib;

public interface FileSelectedListener {
    void onFileSelected(String path);
}
