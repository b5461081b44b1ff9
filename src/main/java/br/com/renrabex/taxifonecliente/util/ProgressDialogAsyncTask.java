/*
 * Runs a subclass's doInBackground() off the main thread while a non-cancelable progress dialog is
 * shown, then routes the outcome to onError or onSuccess. onPreExecute opens the dialog, the
 * Void... override calls the abstract method and turns any exception into the default error
 * message with a null result, and onPostExecute dismisses the dialog before dispatching.
 * errorMessage is the shared failure flag: a subclass can set it through setErrorMessage during
 * its work to report failure without throwing.
 */
package br.com.renrabex.taxifonecliente.util;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.Toast;

import br.com.renrabex.taxifonecliente.R;

/**
 * AsyncTask que trata a exibição de progressDialog.
 */
public abstract class ProgressDialogAsyncTask<Result> extends AsyncTask<Void, Void, Result> {
	
	private static final String TAG = ProgressDialogAsyncTask.class.getSimpleName();
	
	protected Activity activity;
	
	protected String errorMessage;
	
	private String message;
	
	protected ProgressDialog progressDialog;
		
	public ProgressDialogAsyncTask(Activity context) {
		// The default dialog text comes from R.string.loading.
		this(context,context.getResources().getString(R.string.loading));
	}
	
	public ProgressDialogAsyncTask(Activity context,String message) {
		this.activity = context;
		this.message = message;
	}
	
	protected void setErrorMessage(String message) {
		this.errorMessage = message;
	}
	
	protected void setErrorMessage(int id) {
		this.errorMessage = activity.getString(id);
	}
	
	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		progressDialog = new ProgressDialog(activity, 0);
		progressDialog.setCancelable(false);
		progressDialog.setTitle(R.string.wait);
		progressDialog.setMessage(message);
		progressDialog.show();
	}
	
	protected String getDefaultErrorMessage() {
		return activity.getString(R.string.unexpected_error);
	}
	
	@Override
	protected Result doInBackground(Void... params) {
		try {
			return doInBackground();
		} catch (Exception e) {
			// Overwrites any message a subclass set earlier, so a thrown exception always reports
			// the generic error.
			errorMessage = getDefaultErrorMessage();
			Log.e(TAG, errorMessage,e);
			return null;
		}
	}
	
	private void dismissProgressDialog() {
		try {
			if(progressDialog!=null && progressDialog.isShowing()) {
				progressDialog.dismiss();
				// The field is cleared only when the dialog was showing, so a second call does
				// nothing.
				progressDialog = null;
			}
		} catch(Exception e) {
			Log.e(TAG, "erro ao fechar ProgressDialog", e);
		}
	}
	
	@Override
	protected void onCancelled() {
		dismissProgressDialog();
	}
	
	@Override
	protected void onPostExecute(Result result) {
		// Cancelled tasks return here without dispatching; their dialog is closed in onCancelled.
		if(isCancelled()) {
			return;
		}
		
		dismissProgressDialog();
		// Failure is decided by errorMessage alone, so a null result with no error message still
		// goes to onSuccess.
		if(errorMessage!=null) {
			onError();
		} else {
			onSuccess(result);
		}
	}
	
	protected void onError(){
		Toast.makeText(activity,errorMessage,Toast.LENGTH_SHORT).show();
	}
	
	protected abstract Result doInBackground() throws Exception;
	
	protected void onSuccess(Result result){
		
	}

}
