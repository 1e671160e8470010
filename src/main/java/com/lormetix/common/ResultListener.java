/*
 * Callback through which a background job reports only whether it succeeded.
 */
package com.lormetix.common;

/**
 * Reports the outcome of a finished background job.
 */
public interface ResultListener {
    void onResult(boolean success);
}
