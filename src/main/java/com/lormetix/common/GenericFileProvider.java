package com.lormetix.common;

/**
 * Generic container for file provider.
 * It contains no code and no settings and is used just as place holder.
 */
public class GenericFileProvider extends androidx.core.content.FileProvider {
}
