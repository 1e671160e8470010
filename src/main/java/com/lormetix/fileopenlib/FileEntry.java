/*
 * Holds one file-list entry: its name, path and parent path, readable, writable and hidden flags,
 * size, modification time and an integer kind. The fields are set once in the constructor and read
 * only through package-private getters.
 */
package com.lormetix.fileopenlib;

class FileEntry {
    private String name;
    private String path;
    private String parentPath;
    private boolean readable;
    private boolean writable;
    private boolean hidden;
    private long size;
    private long modified;
    private int kind;

    /**
     * The argument order puts modified before size. The Boolean flags are unboxed into primitives
     * on assignment, so each of them must be non-null.
     */
    FileEntry(String parentPath, String name, String path, Boolean readable, Boolean writable, Boolean hidden, long modified, long size, int kind) {
        this.name = name;
        this.path = path;
        this.parentPath = parentPath;
        this.readable = readable;
        this.writable = writable;
        this.hidden = hidden;
        this.size = size;
        this.modified = modified;
        this.kind = kind;
    }

    long getSize() {
        return size;
    }
    long getModified() {
        return modified;
    }
    String getName() {
        return this.name;
    }
    boolean isReadable() { return this.readable; }
    boolean isWritable() { return this.writable; }
    boolean isHidden() { return this.hidden; }
    int getKind() {
        return this.kind;
    }
    String getPath() {
        return this.path;
    }
    String getParentPath() { return this.parentPath; }
}
