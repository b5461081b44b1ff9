package br.com.renrabex.taxifonecliente.activity;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import br.com.renrabex.taxifonecliente.R;
import br.com.renrabex.taxifonecliente.remote.model.LoginResponse;
import br.com.renrabex.taxifonecliente.service.TaxifoneServiceClientFactory;
import br.com.renrabex.taxifonecliente.util.BrazilUtils;
import br.com.renrabex.taxifonecliente.util.MaskEditTextChangedListener;
import br.com.renrabex.taxifonecliente.util.Preferences;
import br.com.renrabex.taxifonecliente.util.StringUtils;

import com.github.kevinsawicki.http.HttpRequest;

import java.net.HttpURLConnection;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Sets up the PayPal billing agreement that rides are later charged against: with an access token
 * from the app server it asks PayPal for an agreement token, lets the user approve it on PayPal's
 * page, then creates the agreement. Its id and the user's CPF are stored in Preferences.paypal,
 * and RESULT_OK carries the CPF under EXTRA_OUT_PAYPAL_USER_CPF. Any failure shows a message and
 * returns RESULT_CANCELED.
 */
public class PaypalSetupActivity extends AppCompatActivity {

    private static final String TAG = PaypalSetupActivity.class.getSimpleName();

    public static final String EXTRA_OUT_PAYPAL_USER_CPF = "EXTRA_OUT_PAYPAL_USER_CPF";

    private static final String PAYPAL_API_URL = "https://api.paypal.com/v1/";
    private static final String RETURN_URL = "http://www.paypal.com/return";
    private static final String CANCEL_URL = "http://www.paypal.com/cancel";

    private EditText cpfEditText;
    private WebView webView;

    private String accessToken;
    private String agreementTokenId;
    private String cpf;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.paypal_setup_activity);

        Toolbar toolbar = findViewById(R.id.actionbar_toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        cpfEditText = findViewById(R.id.cpfEditText);
        cpfEditText.addTextChangedListener(new MaskEditTextChangedListener("###.###.###-##", cpfEditText));
        LoginResponse loginResponse = Preferences.user.getLoginResponse();
        if (loginResponse != null && StringUtils.isNotNullOrEmpty(loginResponse.getCpf())) {
            cpfEditText.setText(loginResponse.getCpf());
        }

        webView = findViewById(R.id.webView);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                if (url.startsWith(RETURN_URL)) {
                    new AgreementTask(false).execute();
                    return true;
                } else if (url.startsWith(CANCEL_URL)) {
                    finish();
                    return true;
                }
                return false;
            }
        });

        findViewById(R.id.paypalSetupButton).setOnClickListener(view -> {
            if (BrazilUtils.isCPF(cpfEditText.getText().toString())) {
                cpf = cpfEditText.getText().toString().replaceAll("\\D", "");
                new AgreementTask(true).execute();
            } else {
                cpfEditText.setError(getString(R.string.invalid_cpf));
            }
        });
    }

    private JSONObject postToPaypal(String method, JSONObject body) throws Exception {
        HttpRequest request = HttpRequest.post(PAYPAL_API_URL + method)
                .authorization("Bearer " + accessToken)
                .contentType(HttpRequest.CONTENT_TYPE_JSON)
                .send(body.toString());
        int status = request.code();
        String responseBody = request.body();
        if (status != HttpURLConnection.HTTP_OK && status != HttpURLConnection.HTTP_CREATED) {
            throw new Exception("PayPal " + method + ": " + status + " " + responseBody);
        }
        return new JSONObject(responseBody);
    }

    /**
     * First the agreement token and its approval page, then (after approval) the agreement itself.
     */
    private class AgreementTask extends AsyncTask<Void, Void, String> {

        private final boolean requestApproval;
        private ProgressDialog progressDialog;

        AgreementTask(boolean requestApproval) {
            this.requestApproval = requestApproval;
        }

        @Override
        protected void onPreExecute() {
            progressDialog = new ProgressDialog(PaypalSetupActivity.this, ProgressDialog.STYLE_SPINNER);
            progressDialog.setCancelable(false);
            progressDialog.setTitle(R.string.wait);
            progressDialog.setMessage(getString(R.string.loading));
            progressDialog.show();
        }

        @Override
        protected String doInBackground(Void... params) {
            try {
                if (requestApproval) {
                    accessToken = TaxifoneServiceClientFactory.create().getPaypalPlusAccessToken().getToken();
                    if (StringUtils.isNullOrEmpty(accessToken)) {
                        return null;
                    }
                    JSONObject plan = new JSONObject()
                            .put("type", "MERCHANT_INITIATED_BILLING")
                            .put("merchant_preferences", new JSONObject()
                                    .put("return_url", RETURN_URL)
                                    .put("cancel_url", CANCEL_URL)
                                    .put("accepted_pymt_type", "INSTANT"));
                    JSONObject agreementToken = postToPaypal("billing-agreements/agreement-tokens", new JSONObject()
                            .put("description", getString(R.string.paypal_setup))
                            .put("payer", new JSONObject().put("payment_method", "PAYPAL"))
                            .put("plan", plan));
                    agreementTokenId = agreementToken.getString("token_id");
                    JSONArray links = agreementToken.getJSONArray("links");
                    for (int i = 0; i < links.length(); i++) {
                        if ("approval_url".equals(links.getJSONObject(i).getString("rel"))) {
                            return links.getJSONObject(i).getString("href");
                        }
                    }
                    return null;
                }
                return postToPaypal("billing-agreements/agreements",
                        new JSONObject().put("token_id", agreementTokenId)).getString("id");
            } catch (Exception e) {
                Log.e(TAG, "não foi possível configurar o PayPal", e);
                return null;
            }
        }

        @Override
        protected void onPostExecute(String result) {
            if (progressDialog.isShowing()) {
                progressDialog.dismiss();
            }

            if (result == null) {
                new AlertDialog.Builder(PaypalSetupActivity.this)
                        .setTitle(R.string.attention)
                        .setMessage(R.string.paypal_setup_error)
                        .setCancelable(false)
                        .setPositiveButton(android.R.string.ok, (dialog, which) -> finish())
                        .show();
            } else if (requestApproval) {
                findViewById(R.id.paypalSetupLayout).setVisibility(View.GONE);
                webView.setVisibility(View.VISIBLE);
                webView.loadUrl(result);
            } else {
                Preferences.paypal.setPaypalBillingAgreementId(result);
                Preferences.paypal.setPaypalUserCpf(cpf);
                Intent data = new Intent();
                data.putExtra(EXTRA_OUT_PAYPAL_USER_CPF, cpf);
                setResult(RESULT_OK, data);
                finish();
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
