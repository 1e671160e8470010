/*
 * Names two storage choices: local disk and Google Drive.
 */
package com.lormetix.common;

public enum StorageType {
    rtDisk, rtGoogleDrive;
}
