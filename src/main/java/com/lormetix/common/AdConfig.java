/*
 * A singleton created on first use; getInstance is synchronized, so concurrent first calls share
 * one instance. The flag starts true.
 */
package com.lormetix.common;

/**
 * Whether the banner ad is shown (together with the hints setting).
 */
public class AdConfig {

    private static AdConfig instance;

    public boolean adMobEnabled = true;

    private AdConfig() {
    }

    public static synchronized AdConfig getInstance() {
        if (instance == null) {
            instance = new AdConfig();
        }
        return instance;
    }
}
