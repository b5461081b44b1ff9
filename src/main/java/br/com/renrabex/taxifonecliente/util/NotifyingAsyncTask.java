/*
 * Runs one subclass-defined job off the UI thread while a non-cancelable progress dialog is shown,
 * then sends the outcome to onSuccess or onError. onPreExecute opens the dialog.
 * doInBackground(Void...) calls the subclass's no-argument doInBackground and turns any exception
 * into an error message. onPostExecute then closes the dialog and dispatches. The errorMessage
 * field is the shared signal: a non-null value at the end means failure.
 */
package br.com.renrabex.taxifonecliente.util;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.Toast;

import br.com.renrabex.taxifonecliente.R;

public abstract class NotifyingAsyncTask<Result> extends AsyncTask<Void, Void, Result> {

	private static final String TAG = "NotifyingAsyncTask";

	private Context context;
	private ProgressDialog progressDialog;
	private String errorMessage;

	public NotifyingAsyncTask(Context context) {
		this.context = context;
	}

	protected void setErrorMessage(String errorMessage) {
		this.errorMessage = errorMessage;
	}

	/**
	 * Takes a string resource id and stores the resolved text through the context.
	 */
	protected void setErrorMessage(int errorMessageId) {
		this.errorMessage = context.getString(errorMessageId);
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();

		progressDialog = new ProgressDialog(context, 0);
		progressDialog.setCancelable(false);
		progressDialog.setTitle(R.string.wait);

		String message = context.getResources().getString(R.string.loading);
		progressDialog.setMessage(message);
		progressDialog.show();
	}

	/**
	 * Subclasses can also call setErrorMessage from their own doInBackground, without throwing, to
	 * send the task to onError.
	 */
	@Override
	protected Result doInBackground(Void... params) {
		try {
			return doInBackground();
		} catch (Exception e) {
			errorMessage = getDefaultErrorMessage();
			Log.e(TAG, errorMessage, e);
		}

		return null;
	}

	@Override
	protected void onCancelled() {
		if (progressDialog != null && progressDialog.isShowing()) {
			progressDialog.dismiss();
		}
	}

	@Override
	protected void onPostExecute(Result result) {
		if (isCancelled()) {
			return;
		}

		// progressDialog is used without a null check here. This relies on onPreExecute having
		// created it before the task ran.
		if (progressDialog.isShowing()) {
			progressDialog.dismiss();
		}

		// An error message wins even when a result was returned. After an exception the result is
		// null.
		if (errorMessage != null) {
			onError();
		} else {
			onSuccess(result);
		}
	}

	/**
	 * By default the message is shown as a short toast, and subclasses may override this.
	 */
	protected void onError() {
		Toast.makeText(context, errorMessage, Toast.LENGTH_SHORT).show();
	}

	protected abstract Result doInBackground();

	protected abstract void onSuccess(Result result);

	protected String getDefaultErrorMessage() {
		return "Erro inesperado";
	}

}
