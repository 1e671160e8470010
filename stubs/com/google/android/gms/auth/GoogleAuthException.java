// Stand-in for the Play services GoogleAuthException: a token request failed.
package com.google.android.gms.auth;

public class GoogleAuthException extends Exception {

    public GoogleAuthException() {
    }

    public GoogleAuthException(String message) {
        super(message);
    }

    public GoogleAuthException(String message, Throwable cause) {
        super(message, cause);
    }

    public GoogleAuthException(Throwable cause) {
        super(cause);
    }
}
