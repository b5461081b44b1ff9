/*
 * Runs a card-validation checkout for PayPal Plus inside a WebView, in three background steps that
 * run one after another. First it fetches a token from the app's own service. With that token it
 * creates a 5.00 BRL sale payment directly on the PayPal REST API, which yields a payment id and
 * an approval URL. It then loads a local HTML asset, and once that page finishes loading, a
 * JavaScript call renders the payment-selection frame with the approval URL and the payer data
 * from the launching intent. When the page posts a checkout message through the JavaScript bridge,
 * the app service is asked to execute the payment. The stages pass results to each other only
 * through the fields updatedToken, paymentId and approvalUrl, so each stage must start after the
 * previous one has stored its value.
 */
package br.com.renrabex.taxifonecliente.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;

import androidx.appcompat.widget.Toolbar;

import br.com.renrabex.taxifonecliente.R;
import br.com.renrabex.taxifonecliente.app.TaxifoneClientApplication;
import br.com.renrabex.taxifonecliente.model.PaypalPlusUserData;
import br.com.renrabex.taxifonecliente.remote.model.ConfigResponse;
import br.com.renrabex.taxifonecliente.remote.model.LoginRequest;
import br.com.renrabex.taxifonecliente.remote.model.LoginResponse;
import br.com.renrabex.taxifonecliente.remote.model.PaypalPlusTokenResponse;
import br.com.renrabex.taxifonecliente.service.TaxifoneServiceClientFactory;
import br.com.renrabex.taxifonecliente.util.Preferences;
import br.com.renrabex.taxifonecliente.util.StringUtils;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Setting RESULT_OK happens in one place only: after the payment executes and the user confirms
 * the success dialog. Every other finish() leaves the default cancelled result for the caller.
 */
public class PaypalPlusCardsActivity
    extends ConfigTrackingActivity
{
    private static final String TAG = "PaypalPlusCardsActivity";

    /**
     * Key of the Serializable PaypalPlusUserData that the launching intent must carry. It is read
     * when rendering the frame, before executing the payment and in the success dialog, and each
     * read uses its fields directly.
     */
    public static final String EXTRA_IN_PAYPAL_PLUS_USER_DATA = "EXTRA_IN_PAYPAL_PLUS_USER_DATA";

    public static final String PAYPAL_MODE_SANDBOX = "sandbox";
    public static final String PAYPAL_MODE_LIVE = "live";

    public static final boolean PAYPAL_FORCE_SANDBOX = false;
    public static final boolean PAYPAL_FORCE_LOCAL_EXECUTE_PAYMENT = false;

    /**
     * Decimal string used as the total and the item price of the created PayPal payment, and also
     * sent to the app service at execution, so all three amounts stay equal.
     */
    private static final String VALIDATION_PAYMENT_VALUE = "5.00";

    private Toolbar toolbar;
    private WebView webView;
    private Button continueButton;

    /**
     * Set by the payment-creation task from the approval_url link and passed to the page. It stays
     * null if that step finds no link.
     */
    private String approvalUrl;
    /**
     * Filled by the first task from the app service and used as the Bearer credential for the
     * PayPal create call.
     */
    private String updatedToken;
    /**
     * PayPal id of the created payment, kept until checkout so the execution call can name it.
     */
    private String paymentId;

    private JsInterface jsInterface;

    /**
     * Makes the frame-render script run on the first finished page load only; later loads in the
     * WebView do not render the frame again.
     */
    private boolean isPaymentSelectionIFrameRendered = false;

    private String getPaypalPlusAccessToken()
    {
        return updatedToken;
    }

    private String getPaypalPlusProfile(ConfigResponse configResponse)
    {
        return configResponse.getPaypalPlusProfile();
    }

    /**
     * Always returns live, so REST calls use the live base URL, and the page and the app service
     * receive live as the mode.
     */
    public static String getPaypalPlusMode()
    {
        return PAYPAL_MODE_LIVE;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.paypal_plus_cards_activity);

        toolbar = findViewById(R.id.actionbar_toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        webView = findViewById(R.id.webView);
        // JavaScript is needed both for the javascript: URLs this activity loads and for the page
        // to call the bridge.
        webView.getSettings().setJavaScriptEnabled(true);
        // Nothing is loaded into the WebView before loadLocalPaypalPlusPage, so the first
        // onPageFinished corresponds to that asset page.
        webView.setWebViewClient(new WebViewClient()
        {
            @Override
            public void onPageFinished(WebView view, String url)
            {
                if (!isPaymentSelectionIFrameRendered) {
                    renderPaymentSelectionIFrame();
                    isPaymentSelectionIFrameRendered = true;
                }
            }
        });
        jsInterface = new JsInterface();
        // Page scripts reach onPostMessage and the other annotated methods under the global name
        // jsInterface.
        webView.addJavascriptInterface(jsInterface, /* objectName */ "jsInterface");

        Button cancelButton = findViewById(R.id.cancelButton);
        cancelButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Leaves without setting a result.
                finish();
            }
        });

        continueButton = findViewById(R.id.continueButton);
        continueButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // The javascript: URL calls paypalPlusDoContinue in whatever document is currently
                // loaded, handing the next action to the page.
                webView.loadUrl("javascript:paypalPlusDoContinue()");
            }
        });

        // Starts the chain. The WebView stays blank until both the token task and the
        // payment-creation task succeed.
        updateAccessTokenAndContinue();
    }

    /**
     * First stage. It fetches the token off the UI thread and, on success, starts payment
     * creation. A thrown exception and an empty token both end in a blocking dialog whose OK
     * button closes the activity.
     */
    private void updateAccessTokenAndContinue()
    {
        final Activity activity = PaypalPlusCardsActivity.this;
        new AsyncTask<Void, Void, Void>()
        {
            private ProgressDialog progressDialog;
            private String errorMessage;
            private boolean isError;

            @Override
            protected void onPreExecute()
            {
                super.onPreExecute();

                progressDialog = new ProgressDialog(activity, ProgressDialog.STYLE_SPINNER);
                // The dialog cannot be cancelled, so the screen stays blocked while the request
                // runs.
                progressDialog.setCancelable(false);
                progressDialog.setTitle(R.string.wait);
                progressDialog.setMessage(activity.getResources().getString(R.string.loading));
                progressDialog.show();
            }

            @Override
            protected Void doInBackground(Void... params)
            {
                try {
                    PaypalPlusTokenResponse response = TaxifoneServiceClientFactory.create()
                            .getPaypalPlusAccessToken();

                    // This field is written on the worker thread and read in onPostExecute;
                    // AsyncTask makes writes in doInBackground visible to onPostExecute.
                    updatedToken = response.getToken();
                } catch (Exception e) {
                    Log.e (TAG, "erro inesperado", e);
                    isError = true;
                }

                return null;
            }

            @Override
            protected void onCancelled()
            {
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
            }

            @Override
            protected void onPostExecute(Void result)
            {
                // Guard so that a cancelled task starts no further stage.
                if (isCancelled()) return;

                if (progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }

                if (isError || StringUtils.isNullOrEmpty(updatedToken)) {
                    // errorMessage is not assigned anywhere else in this task, so this default is
                    // the text that is shown.
                    if (errorMessage == null) {
                        errorMessage = "Não foi possível obter token.";
                    }

                    new AlertDialog.Builder(activity)
                            .setMessage(errorMessage)
                            .setCancelable(false)
                            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                            {
                                public void onClick(DialogInterface dialog, int which)
                                {
                                    finish();
                                }
                            })
                            .show();
                } else {
                    createValidationPaymentAndContinue();
                }
            }
        }.execute((Void[]) null);
    }

    /**
     * One-shot HTTPS POST to the PayPal v1 REST API. Construct it with a path, extra headers, a
     * JSON body and a mode, call execute() once, then read getStatusCode() and getJsonContent(),
     * which both use what execute() stored.
     */
    class PaypalRestRequest
    {
        public static final String METHOD_PAYMENTS_PAYMENT = "payments/payment";

        private static final String PAYPAL_SANDBOX_BASE_URL = "https://api.sandbox.paypal.com/v1/";
        private static final String PAYPAL_LIVE_BASE_URL = "https://api.paypal.com/v1/";

        private String urlFragment;
        private Map<String, String> headers;
        private String postBody;
        private String mode;

        private String responseText;
        private int statusCode;

        public PaypalRestRequest(String urlFragment, Map<String, String> headers, String postBody,
                                  String mode)
        {
            this.urlFragment = urlFragment;
            this.headers = headers;
            this.postBody = postBody;
            this.mode = mode;
        }

        public String getBaseUrl()
        {
            // Only the exact string live selects the live host. Any other mode, including null,
            // goes to the sandbox host.
            return PAYPAL_MODE_LIVE.equals(mode) ? PAYPAL_LIVE_BASE_URL : PAYPAL_SANDBOX_BASE_URL;
        }

        public int execute() throws Exception
        {
            URL url = new URL(getBaseUrl() + urlFragment);
            HttpsURLConnection connection = (HttpsURLConnection) url.openConnection();

            connection.setRequestMethod("POST");
            // Content-Type is set before the caller's headers, so a caller header with the same
            // name replaces it.
            connection.setRequestProperty("Content-Type", "application/json");

            for (Map.Entry<String, String> entry : headers.entrySet()) {
                connection.setRequestProperty(entry.getKey(), entry.getValue());
            }

            // setDoOutput must come before the output stream is requested. The body is encoded as
            // UTF-8 so the accented description text reaches the server intact.
            connection.setDoOutput(true);
            OutputStream outputStream = connection.getOutputStream();
            connection.getOutputStream().write(postBody.getBytes("UTF-8"));

            outputStream.close();

            statusCode = connection.getResponseCode();

            BufferedReader br = null;
            // For a status of 400 or above, HttpURLConnection throws from getInputStream, so the
            // body of an error response is read from the error stream.
            try {
                br = new BufferedReader(
                        new InputStreamReader(connection.getInputStream()));
            } catch (Exception e) {
                // respostas de erro vêm pelo error stream
                br = new BufferedReader(
                        new InputStreamReader(connection.getErrorStream()));

            }

            StringBuilder sb = new StringBuilder();
            String strCurrentLine;
            // Lines are joined without separators; parsing the JSON does not depend on the line
            // breaks.
            while ((strCurrentLine = br.readLine()) != null) {
                sb.append(strCurrentLine);
            }

            br.close();

            responseText = sb.toString();

            // Returns the same status that is already stored in statusCode.
            return connection.getResponseCode();
        }

        public int getStatusCode()
        {
            return statusCode;
        }

        /**
         * Parses the captured body again on each call and throws if the text is not a JSON object.
         */
        public JSONObject getJsonContent() throws Exception
        {
            return new JSONObject(responseText);
        }
    }

    /**
     * Builds the create-payment request without sending it. The body describes a sale paid via
     * paypal, with one item of VALIDATION_PAYMENT_VALUE in BRL and the given experience profile.
     * The token and the profile are concatenated into the header and the JSON text exactly as
     * given.
     */
    private PaypalRestRequest createValidationPaymentRequest(String accessToken, String profile)
        throws Exception
    {
        String urlFragment = PaypalRestRequest.METHOD_PAYMENTS_PAYMENT;

        Map<String, String> headers = new HashMap<String, String>();

        headers.put("Authorization", "Bearer " + accessToken);

        //@formatter:off
        String postBody = "{"
                + "	\"intent\":\"sale\","
                + "	\"payer\":{"
                + "		\"payment_method\":\"paypal\""
                + "	},"
                + "	\"experience_profile_id\":\"" + profile + "\","
                + "	\"transactions\":["
                + "		{"
                + "			\"amount\":{"
                + "				\"currency\":\"BRL\","
                + "				\"total\":\"" + VALIDATION_PAYMENT_VALUE + "\""
                + "			},"
                + "			\"description\":\"Validação de cartão.\","
                + "			\"payment_options\":{"
                + "				\"allowed_payment_method\":\"IMMEDIATE_PAY\""
                + "			},"
                + "			\"item_list\":{"
                + "				\"items\":["
                + "					{"
                + "						\"name\":\"Validação de cartão.\","
                + "						\"description\":\"Validação de cartão para uso no app.\","
                + "						\"quantity\":\"1\","
                + "						\"price\":\"" + VALIDATION_PAYMENT_VALUE + "\","
                + "						\"currency\":\"BRL\""
                + "					}"
                + "				]"
                + "			}"
                + "		}"
                + "	],"
                + "	\"redirect_urls\":{"
                + "		\"return_url\":\"http://www.paypal.com\","
                + "		\"cancel_url\":\"http://www.paypal.com\""
                + "	}"
                + "}";
        //@formatter:on

        return new PaypalRestRequest(urlFragment, headers, postBody, getPaypalPlusMode());
    };

    /**
     * Second stage. It creates the validation payment and extracts paymentId and approvalUrl. Only
     * when an approval URL is found does it show the guidance dialog and load the local page, and
     * that page load in turn triggers renderPaymentSelectionIFrame.
     */
    private void createValidationPaymentAndContinue()
    {
        final Activity activity = PaypalPlusCardsActivity.this;
        new AsyncTask<Void, Void, Void>()
        {

            private ProgressDialog progressDialog;
            private String errorMessage;
            private boolean isError;

            @Override
            protected void onPreExecute()
            {
                super.onPreExecute();

                progressDialog = new ProgressDialog(activity, ProgressDialog.STYLE_SPINNER);
                progressDialog.setCancelable(false);
                progressDialog.setTitle(R.string.wait);
                progressDialog.setMessage(activity.getResources().getString(R.string.loading));
                progressDialog.show();
            }

            @Override
            protected Void doInBackground(Void... params)
            {
                try {
                    // The experience profile is taken from the config response stored in
                    // preferences when the task runs.
                    ConfigResponse configResponse = Preferences.getConfigResponse();
                    PaypalRestRequest request = createValidationPaymentRequest(
                            getPaypalPlusAccessToken(), getPaypalPlusProfile(configResponse));

                    request.execute();

                    // A status of 400 or above skips parsing and leaves approvalUrl null.
                    // onPostExecute then reports an error even though isError is still false.
                    if (request.getStatusCode() < 400) {
                        JSONObject jsonObject = request.getJsonContent();

                        if (jsonObject != null) {
                            // A missing state, id, links, rel or href key makes the getter throw,
                            // which the catch turns into isError. A state other than created only
                            // leaves approvalUrl unset.
                            String state = jsonObject.getString("state");
                            if (state.equals("created")) {
                                paymentId = jsonObject.getString("id");

                                JSONArray jsonLinks = jsonObject.getJSONArray("links");
                                if (jsonLinks != null) {
                                    for (int i = 0; i < jsonLinks.length(); i++) {
                                        JSONObject jsonLink = jsonLinks.getJSONObject(i);
                                        String rel = jsonLink.getString("rel");

                                        // Takes the first link whose rel is approval_url. For
                                        // example, with links ordered self, approval_url, execute,
                                        // it takes the href of the second one.
                                        if (rel.equals("approval_url")) {
                                            approvalUrl = jsonLink.getString("href");
                                            break;
                                        }
                                    }
                                }
                            }
                        }
                    }
                } catch (Exception e) {
                    Log.e (TAG, "erro ao realizar pagamento de validação paypal plus", e);
                    isError = true;
                }

                return null;
            }

            @Override
            protected void onCancelled()
            {
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
            }

            @Override
            protected void onPostExecute(Void result)
            {
                if (isCancelled()) return;

                if (progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }

                // Either an exception or a missing approval URL ends here, in a dialog whose OK
                // button closes the activity.
                if (isError || StringUtils.isNullOrEmpty(approvalUrl)) {
                    if (errorMessage == null) {
                        errorMessage = "Não foi possível configurar cartão de crédito.";
                    }

                    new AlertDialog.Builder(activity)
                            .setMessage(errorMessage)
                            .setCancelable(false)
                            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                            {
                                public void onClick(DialogInterface dialog, int which)
                                {
                                    finish();
                                }
                            })
                            .show();
                } else {
                    // This hint does not hold up the flow: loadLocalPaypalPlusPage below runs at
                    // once, so the page loads behind the dialog.
                    new AlertDialog.Builder(PaypalPlusCardsActivity.this)
                        .setTitle(R.string.attention)
                        .setMessage("Selecione opção \"Salve o número do meu cartão de crédito para a próxima compra\" para que você possa usar o cartão no táxi.")
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                // The second hint appears only when remembered cards are already
                                // stored from an earlier checkout.
                                if (!StringUtils.isNullOrEmpty(Preferences.user.getLoginResponse().getPaypalPlusRememberedCards())) {
                                    new AlertDialog.Builder(PaypalPlusCardsActivity.this)
                                        .setTitle(R.string.attention)
                                        .setMessage("Somente toque no botão \"Confirmar\" se você adicionar um novo cartão.")
                                        .setPositiveButton(android.R.string.ok, null)
                                        .show();

                                }
                            }
                        })
                        .show();

                    loadLocalPaypalPlusPage();
                }
            }
        }.execute((Void[]) null);
    }

    /**
     * WebView calls these methods on a background thread, not the UI thread, so every UI action
     * here is posted through runOnUiThread.
     */
    class JsInterface
    {
        @JavascriptInterface
        public void onPostMessage(String message)
        {
            Log.d (TAG, "onPostMessage");

            try {
                JSONObject jsonObject = new JSONObject(message);

                // getString throws when action is missing, so a message without it goes to the
                // error dialog. The action check and the result check below are independent, so
                // one message can trigger both.
                String action = jsonObject.getString("action");
                if (action.equals("checkout")) {
                    // The task shows its progress dialog in onPreExecute, so it starts on the UI thread.
                    runOnUiThread(() -> executeValidationPayment(jsonObject));
                }

                if (jsonObject.has("result")) {
                    String result = jsonObject.getString("result");
                    // A result of error only scrolls the page back to the top; the activity stays
                    // as it is.
                    if (result.equals("error")) {
                        runOnUiThread(new Runnable()
                        {
                            @Override
                            public void run() {
                                webView.loadUrl( "javascript:window.scrollTo(0,0)" );
                            }
                        });
                    }
                }
            } catch (Exception e) {
                // Any failure to read the message, including text that is not JSON, shows a
                // blocking dialog whose OK button closes the activity.
                runOnUiThread(new Runnable()
                {
                    public void run()
                    {
                        new AlertDialog.Builder(PaypalPlusCardsActivity.this)
                                .setMessage("Não foi possível realizar pagamento.")
                                .setCancelable(false)
                                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                                {
                                    public void onClick(DialogInterface dialog, int which)
                                    {
                                        finish();
                                    }
                                })
                                .show();
                    }
                });
            }
        }

        /**
         * The page can call enableContinue and disableContinue, but both do nothing, so
         * continueButton keeps its layout state.
         */
        @JavascriptInterface
        public void enableContinue()
        {
        }

        @JavascriptInterface
        public void disableContinue()
        {
        }
    }

    private void loadLocalPaypalPlusPage()
    {
        // Loading this bundled asset causes the first onPageFinished, which renders the payment
        // frame.
        webView.loadUrl("file:///android_asset/paypal_plus.html");
    }

    /**
     * Passes eight string arguments to the page in fixed order: approval URL, mode, first name,
     * last name, email, phone, cpf and remembered cards. String.valueOf turns a null field into
     * the text null, so the page receives the string null, while null or empty remembered cards
     * are sent as an empty string instead. A value containing a double quote arrives as an escaped
     * literal, so the script stays valid.
     */
    private void renderPaymentSelectionIFrame()
    {
        PaypalPlusUserData paypalPlusUserData = (PaypalPlusUserData) getIntent()
            .getSerializableExtra(EXTRA_IN_PAYPAL_PLUS_USER_DATA);

        String rememberedCards = Preferences.user.getLoginResponse().getPaypalPlusRememberedCards();

        // cada argumento vai como literal de string JavaScript com escape
        String script = new StringBuilder()
            .append("javascript:renderPaymentSelectionIFrame(")
            .append(JSONObject.quote(String.valueOf(approvalUrl)))
            .append(",").append(JSONObject.quote(getPaypalPlusMode()))
            .append(",").append(JSONObject.quote(String.valueOf(paypalPlusUserData.firstName)))
            .append(",").append(JSONObject.quote(String.valueOf(paypalPlusUserData.lastName)))
            .append(",").append(JSONObject.quote(String.valueOf(paypalPlusUserData.email)))
            .append(",").append(JSONObject.quote(String.valueOf(paypalPlusUserData.phone)))
            .append(",").append(JSONObject.quote(String.valueOf(paypalPlusUserData.cpf)))
            .append(",").append(JSONObject.quote(StringUtils.isNullOrEmpty(rememberedCards) ? "" : rememberedCards))
            .append(")").toString();

        webView.loadUrl(script);
    }

    private PaypalRestRequest createExecutePaymentRequest(String accessToken, String paymentId,
                                                          String payerId)
    {
        // For example, payment id PAY-1 gives the path payments/payment/PAY-1/execute, which is
        // appended to the base URL chosen by the mode.
        String urlFragment = PaypalRestRequest.METHOD_PAYMENTS_PAYMENT + "/" + paymentId
                + "/execute";

        Map<String, String> headers = new HashMap<String, String>();
        headers.put("Authorization", "Bearer " + accessToken);

        String postBody = "{ \"payer_id\" : \"" + payerId + "\" }";

        return new PaypalRestRequest(urlFragment, headers, postBody, getPaypalPlusMode());
    }

    /**
     * Third stage, started by the checkout message. It reads result.payer.payer_info.payer_id and
     * result.rememberedCards from the page's JSON and stores the cards and the intent's user data
     * in preferences. It then asks the app service to execute the payment using the stored login,
     * paymentId and VALIDATION_PAYMENT_VALUE.
     */
    private void executeValidationPayment(final JSONObject jsonResult)
    {
        final Activity activity = PaypalPlusCardsActivity.this;
        new AsyncTask<Void, Void, Void>()
        {
            private ProgressDialog progressDialog;
            private boolean isError;

            @Override
            protected void onPreExecute()
            {
                super.onPreExecute();

                progressDialog = new ProgressDialog(activity, ProgressDialog.STYLE_SPINNER);
                progressDialog.setCancelable(false);
                progressDialog.setTitle(R.string.wait);
                progressDialog.setMessage(activity.getResources().getString(R.string.loading));
                progressDialog.show();
            }

            @Override
            protected Void doInBackground(Void... params)
            {
                try {
                    // Any missing key along result, payer, payer_info, payer_id or rememberedCards
                    // throws before anything is stored, and the catch sets isError.
                    JSONObject resultJsonObject = jsonResult.getJSONObject("result");

                    JSONObject payerJsonObject = resultJsonObject.getJSONObject("payer");
                    JSONObject payerInfoJsonObject = payerJsonObject.getJSONObject("payer_info");

                    String payerId = payerInfoJsonObject.getString("payer_id");

                    String rememberedCards = resultJsonObject.getString("rememberedCards");
                    LoginResponse loginResponse = Preferences.user.getLoginResponse();
                    // The cards are saved before the service call, so they stay stored even when
                    // execution fails.
                    loginResponse.setPaypalPlusRememberedCards(rememberedCards);
                    Log.d (TAG, "paypal plus remcard atualizado");
                    Preferences.user.setLoginResponse(loginResponse);

                    PaypalPlusUserData paypalPlusUserData = (PaypalPlusUserData)
                        getIntent().getSerializableExtra(EXTRA_IN_PAYPAL_PLUS_USER_DATA);

                    Preferences.paypal.setPaypalPlusUserData(paypalPlusUserData);

                    TaxifoneClientApplication.isDebuggable();
                    // The stored login email and password are sent along with the execution
                    // request.
                    LoginRequest loginRequest = Preferences.user.getLoginRequest();

                    // A response that is not a success is handled the same way as an exception.
                    if (!TaxifoneServiceClientFactory.create().executePaypalPayment(
                            loginRequest.getEmail(), loginRequest.getPassword(), paymentId,
                            payerId, VALIDATION_PAYMENT_VALUE, rememberedCards,
                            getPaypalPlusMode()).isStatusSuccess()) {
                        isError = true;
                    }
                } catch (Exception e) {
                    Log.e (TAG, "erro ao realizar pagamento de validação paypal plus", e);
                    isError = true;
                }

                return null;
            }

            @Override
            protected void onCancelled()
            {
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
            }

            @Override
            protected void onPostExecute(Void result)
            {
                if (isCancelled()) return;

                if (progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }

                // The failure dialog only closes itself; the activity stays open with the page
                // loaded.
                if (isError) {
                    new AlertDialog.Builder(PaypalPlusCardsActivity.this)
                            .setMessage("Não foi possível realizar pagamento.")
                            .setCancelable(false)
                            .setPositiveButton(android.R.string.ok, null)
                            .show();
                } else {
                    PaypalPlusUserData paypalPlusUserData = (PaypalPlusUserData)
                            getIntent().getSerializableExtra(EXTRA_IN_PAYPAL_PLUS_USER_DATA);
                    String cpfPrefix = "";
                    // Shows at most the first three characters of the cpf. For example,
                    // 12345678900 gives (123) and a two-character 12 gives (12); an empty or null
                    // cpf leaves the prefix empty.
                    if (!StringUtils.isNullOrEmpty(paypalPlusUserData.cpf)) {
                        String cpf = paypalPlusUserData.cpf;
                        cpfPrefix = "(" + cpf.substring(0, cpf.length() < 3 ? cpf.length() : 3) + ") ";
                    }

                    new AlertDialog.Builder(PaypalPlusCardsActivity.this)
                            .setTitle(R.string.attention)
                            .setMessage("Pagamento realizado com sucesso. Você deverá inserir os 3 primeiros dígitos do seu CPF "
                                    + cpfPrefix + "no aparelho do motorista para realizar o pagamento do pedido.")
                            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                                    {
                                        public void onClick(DialogInterface dialog, int which)
                                        {
                                            // The result is set before finish() so that the caller
                                            // receives RESULT_OK.
                                            setResult(Activity.RESULT_OK);
                                            finish();
                                        }
                                    })
                            .create()
                            .show();

                }
            }
        }.execute((Void[]) null);
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        int id = item.getItemId();

        // The toolbar Up arrow behaves like the cancel button and finishes without setting a
        // result.
        if (id == android.R.id.home) {
            finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }
}
