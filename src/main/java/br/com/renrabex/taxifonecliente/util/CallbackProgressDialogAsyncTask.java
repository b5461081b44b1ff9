/*
 * Lets callers configure a ProgressDialogAsyncTask with functions instead of subclassing. The
 * setters store the background work, the success handler and the error handler, and each
 * overridden hook delegates to the matching one. The setters return this so they can be chained. A
 * hook whose function is unset does nothing.
 */
package br.com.renrabex.taxifonecliente.util;

import android.app.Activity;

public class CallbackProgressDialogAsyncTask<T> extends ProgressDialogAsyncTask<T> {

    private Function<Void, T> doInBackgroundFunction;
    private Function<T, Void> onCompleteFunction;
    private Callback onErrorCallback;

    public CallbackProgressDialogAsyncTask(Activity activity, String message){
        super(activity, message);
    }

    public CallbackProgressDialogAsyncTask<T> setDoInBackground(Function<Void, T> doInBackgroundFunction){
        this.doInBackgroundFunction = doInBackgroundFunction;
        return this;
    }

    public CallbackProgressDialogAsyncTask<T> setOnComplete(Function<T, Void> onCompleteFunction){
        this.onCompleteFunction = onCompleteFunction;
        return this;
    }

    public CallbackProgressDialogAsyncTask<T> setOnError(Callback onErrorCallback){
        this.onErrorCallback = onErrorCallback;
        return this;
    }

    @Override
    protected T doInBackground() throws Exception {
        // Passes null as the Void input; with no function set, the background step yields null as
        // its result.
        return doInBackgroundFunction != null ? doInBackgroundFunction.execute(null) : null;
    }

    @Override
    protected void onSuccess(T result) {
        if(onCompleteFunction != null){
            onCompleteFunction.execute(result);
        }
    }

    @Override
    protected void onError() {
        if(onErrorCallback != null){
            onErrorCallback.execute();
        }
    }

}
