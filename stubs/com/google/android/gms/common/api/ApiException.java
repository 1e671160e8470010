// Stand-in for the Play services ApiException: a failed call with its status code.
package com.google.android.gms.common.api;

public class ApiException extends Exception {

    /** Status code of a sign-in that was cancelled. */
    public static final int SIGN_IN_CANCELLED = 12501;

    private final int statusCode;

    /**
     * Takes a code and a text, while the Play services constructor takes a Status.
     */
    public ApiException(int statusCode, String message) {
        super(statusCode + ": " + (message == null ? "" : message));
        this.statusCode = statusCode;
    }

}
