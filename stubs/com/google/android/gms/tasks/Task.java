// Stand-in for the Play services tasks Task: the result of an asynchronous call. The stand-in
// tasks (made by Tasks) are already complete when returned, so listeners run at once.
package com.google.android.gms.tasks;

import android.app.Activity;

public class Task<TResult> {

    private final TResult result;
    private final Exception exception;

    Task(TResult result, Exception exception) {
        this.result = result;
        this.exception = exception;
    }

    public boolean isCanceled() {
        // Always false here, while Play services tasks can be cancelled.
        return false;
    }

    /** The result; a failed task throws its exception wrapped in a RuntimeExecutionException. */
    public TResult getResult() {
        if (exception != null) {
            throw new RuntimeExecutionException(exception);
        }
        return result;
    }

    /** The result; a failure of the given type is thrown as such, any other one wrapped. */
    public <X extends Throwable> TResult getResult(Class<X> exceptionType) throws X {
        if (exception != null) {
            if (exceptionType.isInstance(exception)) {
                throw exceptionType.cast(exception);
            }
            throw new RuntimeExecutionException(exception);
        }
        return result;
    }

    public Task<TResult> addOnCompleteListener(OnCompleteListener<TResult> listener) {
        // Runs the listener at once on the calling thread, while Play services posts it to the
        // main thread.
        listener.onComplete(this);
        return this;
    }

    /** The listener runs at once unless the activity is already finishing. */
    public Task<TResult> addOnCompleteListener(Activity activity, OnCompleteListener<TResult> listener) {
        if (activity == null || !activity.isFinishing()) {
            listener.onComplete(this);
        }
        return this;
    }
}
