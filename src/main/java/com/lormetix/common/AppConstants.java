/*
 * Holds the single app-wide name constant; the private constructor keeps the class static-only.
 */
package com.lormetix.common;

public final class AppConstants {
    /**
     * Names the backup folder, the database XML root tag and file.
     */
    public static final String APP_NAME = "ccm";

    private AppConstants() {
    }
}
