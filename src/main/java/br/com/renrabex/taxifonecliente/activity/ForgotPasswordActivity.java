/*
 * Sends a password-recovery request for an e-mail address the user types in, and reports the
 * result. The send button checks the address on the UI thread and builds a GET URL with the
 * company code and the encoded e-mail. It then runs an AsyncTask that shows a blocking spinner and
 * fetches and parses the JSON reply in the background. Back on the UI thread it shows either a
 * "user not found" toast or a confirmation dialog that closes the screen.
 */
package br.com.renrabex.taxifonecliente.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.util.Patterns;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import br.com.renrabex.taxifonecliente.R;
import br.com.renrabex.taxifonecliente.app.TaxifoneClientApplication;
import br.com.renrabex.taxifonecliente.remote.util.LogUtil;
import br.com.renrabex.taxifonecliente.util.StringUtils;

import com.github.kevinsawicki.http.HttpRequest;

import org.json.JSONObject;

public class ForgotPasswordActivity extends AppCompatActivity {
	private Toolbar toolbar;
	private EditText emailEditText;

	public void onCreate(Bundle bundle) {
		super.onCreate(bundle);
		setContentView(R.layout.forgot_password_activity);

		toolbar = findViewById(R.id.actionbar_toolbar);
		setSupportActionBar(toolbar);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		emailEditText = findViewById(R.id.emailEditText);

		// Kept as a final local so the anonymous listener and task can use it as the Context for
		// their dialogs.
		final Activity activity = this;

		findViewById(R.id.sendButton).setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				String email = emailEditText.getText().toString();

				// Empty input is checked before the pattern, so the user sees the "required"
				// message rather than "invalid".
				if (StringUtils.isNullOrEmpty(email)) {
					new AlertDialog.Builder(activity).setTitle(R.string.attention).setMessage(R.string.email_required).setPositiveButton(android.R.string.ok, null).show();
					return;
				}

				if (!Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
					new AlertDialog.Builder(activity).setTitle(R.string.attention).setMessage(R.string.email_invalid).setPositiveButton(android.R.string.ok, null).show();
					return;
				}

				String companyCode = activity.getResources().getString(R.string.company_code);
				// Debug builds target a local network host and other builds the portal host.
				// Uri.encode escapes the e-mail so characters such as '+' or '&' cannot break the
				// query string. The company code is appended as it is.
				final String url = "https://" + (TaxifoneClientApplication.isDebuggable() ? "192.168.0.109:8443" : "clientportal.example") + "/portal/usuarioDeTaxi/recuperarSenha?codigoDeEmpresa=" + companyCode + "&email=" + Uri.encode(email);

				new AsyncTask<Void, Void, JSONObject>() {
					private ProgressDialog progressDialog;
					// Set by doInBackground and read in onPostExecute, which runs after it on the
					// UI thread.
					private boolean isError;

					@Override
					protected void onPreExecute() {
						super.onPreExecute();

						progressDialog = new ProgressDialog(activity, ProgressDialog.STYLE_SPINNER);
						// Not cancelable, so the user cannot dismiss it and send again while the
						// request is running.
						progressDialog.setCancelable(false);
						progressDialog.setTitle(R.string.wait);
						progressDialog.setMessage(activity.getResources().getString(R.string.loading));
						progressDialog.show();
					}

					@Override
					protected JSONObject doInBackground(Void... voids) {
						try {
							Log.i(LogUtil.getTag(ForgotPasswordActivity.class), "chamando url: " + url);
							HttpRequest httpRequest = HttpRequest.get(url);
							if (TaxifoneClientApplication.isDebuggable()) {
								httpRequest.trustAllCerts();
								httpRequest.trustAllHosts();
							}
							// A reply that is not valid JSON throws here and ends in the catch,
							// just as a network failure does.
							return new JSONObject(httpRequest.body());
						} catch (Exception e) {
							Log.e(LogUtil.getTag(ForgotPasswordActivity.class), "erro ao chamar serviço: " + url, e);
							isError = true;
						}

						return null;
					}

					@Override
					protected void onCancelled() {
						if (progressDialog != null && progressDialog.isShowing())
							progressDialog.dismiss();
					}

					@Override
					protected void onPostExecute(JSONObject jsonObject) {
						// Returns before touching the dialog, which onCancelled has already
						// dismissed.
						if (isCancelled()) return;

						if (progressDialog.isShowing())
							progressDialog.dismiss();

						boolean success = false;

						try {
							// If the background step failed, jsonObject is null, so this throws,
							// the error is logged and success stays false. A reply without a
							// "sucesso" key, or with a non-boolean value there, ends the same way.
							success = jsonObject.getBoolean("sucesso");
						} catch (Exception e) {
							Log.e(LogUtil.getTag(ForgotPasswordActivity.class), "erro ao ler json", e);
						}

						// Every kind of failure and an explicit false reply show the same toast.
						if (isError || !success) {
							Toast.makeText(ForgotPasswordActivity.this, "Usuário não encontrado.", Toast.LENGTH_SHORT).show();
						} else {
							// The screen closes only after the user confirms this dialog.
							new AlertDialog.Builder(activity).setTitle(R.string.attention).setMessage("E-mail com instruções para redefinição de senha enviado com sucesso.").setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialogInterface, int i) {
									finish();
								}
							}).show();
						}
					}
				}.execute();
			}
		});
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The toolbar up arrow finishes this screen instead of going to a parent activity.
		switch (item.getItemId()) {
			case android.R.id.home:
				finish();
				return true;
			default:
				break;
		}
		return super.onOptionsItemSelected(item);
	}
}
