/*
 * Runs the three ride option screens under Robolectric: company and cost centre, car type options,
 * and payment. Each test puts a CallTaxiRequest into the launch intent under the screen's extra
 * key and confirms the choice. It then reads the request from the result intent under that same
 * key. Shared login and config data are written to Preferences before a screen is built, because
 * the screens read them while being set up.
 */
package br.com.renrabex.taxifonecliente.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.Spinner;

import br.com.renrabex.taxifonecliente.R;
import br.com.renrabex.taxifonecliente.feature.calltaxicompany.CallTaxiCompanyVMTest;
import br.com.renrabex.taxifonecliente.feature.calltaxicompany.NewCallTaxiCompanyActivity;
import br.com.renrabex.taxifonecliente.remote.model.CallTaxiRequest;
import br.com.renrabex.taxifonecliente.remote.model.ConfigResponse;
import br.com.renrabex.taxifonecliente.remote.model.LoginRequest;
import br.com.renrabex.taxifonecliente.remote.model.LoginResponse;
import br.com.renrabex.taxifonecliente.util.Preferences;
import br.com.renrabex.taxifonecliente.valueobject.RouteCarType;
import br.com.renrabex.taxifonecliente.valueobject.RouteOption;
import br.com.renrabex.taxifonecliente.valueobject.RoutePriceValue;

import com.google.gson.Gson;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.simpleframework.xml.core.Persister;

import java.util.ArrayList;

/**
 * The ride option screens take the request under their own key and hand it back edited.
 */
@RunWith(RobolectricTestRunner.class)
public class RideOptionsTest {

    /**
     * Fails unless the screen finished with RESULT_OK, then returns the request stored under the
     * given key in the result intent.
     */
    static CallTaxiRequest result(Activity activity, String key) {
        ShadowActivity shadow = shadowOf(activity);
        assertEquals(Activity.RESULT_OK, shadow.getResultCode());
        return (CallTaxiRequest) shadow.getResultIntent().getSerializableExtra(key);
    }

    /**
     * The main looper is idled after the selection so that queued selection callbacks run before
     * the caller reads the spinner that depends on this one.
     */
    static void select(Activity activity, int spinner, int position) {
        ((Spinner) activity.findViewById(spinner)).setSelection(position);
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    @Test
    public void theCompanyScreenCascadesFromCompanyToCostCentre() throws Exception {
        // The account's company list comes from the view model test's fixture, so this screen's
        // lists match the data that test checks.
        LoginRequest account = new LoginRequest();
        account.setEmpresasSerializadas(CallTaxiCompanyVMTest.COMPANIES);
        Preferences.user.setLoginRequest(account);
        // The defaults are company 1, level 1 and level 2 id 1, unit 2, department 4 and cost
        // centre "E". The final asserts expect exactly these values after choosing position 1 in
        // each spinner. The false flag reads the XML non-strictly, so response elements left out
        // here are tolerated.
        Preferences.user.setLoginResponse(new Persister().read(LoginResponse.class, "<response><status>1</status>"
                + "<empresa_id_default>1</empresa_id_default><nivel1_id_default>1</nivel1_id_default>"
                + "<nivel2_id_default>1</nivel2_id_default><unidade_id_default>2</unidade_id_default>"
                + "<departamento_id_default>4</departamento_id_default><centro_custo_default>E</centro_custo_default></response>", false));
        // The level 1 label shown on screen is taken from the config, which the first assert
        // checks as "Diretoria".
        Preferences.setConfigResponse(new Persister().read(ConfigResponse.class,
                "<response><status>1</status><level_1_name>Diretoria</level_1_name></response>", false));
        // The screen starts from a blank request, so every field checked at the end was filled in
        // by the screen.
        Intent intent = new Intent().putExtra(NewCallTaxiCompanyActivity.EXTRA_CALL_TAXI_REQUEST, new CallTaxiRequest());

        NewCallTaxiCompanyActivity activity = Robolectric.buildActivity(NewCallTaxiCompanyActivity.class, intent).setup().get();
        // Work posted during setup has to run before the label and spinners are read.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals("Diretoria", ((android.widget.TextView) activity.findViewById(R.id.level1NameTextView)).getText().toString());
        // Each choice narrows the next list.
        select(activity, R.id.unitSpinner, 1);
        select(activity, R.id.departmentSpinner, 1);
        // Once a department is chosen, the cost centre spinner holds two entries, and position 1
        // is then chosen from it.
        assertEquals(2, ((Spinner) activity.findViewById(R.id.costCenterSpinner)).getCount());
        select(activity, R.id.costCenterSpinner, 1);
        activity.findViewById(R.id.okButton).performClick();

        CallTaxiRequest request = result(activity, NewCallTaxiCompanyActivity.EXTRA_CALL_TAXI_REQUEST);
        assertEquals("1", request.getCompanyId());
        assertEquals(Long.valueOf(1), request.getLevel1Id());
        assertEquals(Long.valueOf(2), request.getCentroCustoUnidadeId());
        assertEquals(Long.valueOf(4), request.getCentroCustoDepartamentoId());
        assertEquals("E", request.getCentroCusto());
        // The extra field is not set by any spinner here, so its value comes from the chosen
        // company's fixture data.
        assertEquals("val 1", request.getExtra1());
    }

    @Test
    public void aCarTypesOwnOptionsAreSetOnTheRequest() {
        // Gson parses leniently here, so the single-quoted JSON is accepted. It yields one list
        // option "bags" with values 1 and 2 and one boolean option "pet".
        ArrayList<RouteOption> options = new Gson().fromJson("[{'type': 'list', 'name': 'bags', 'label': 'Malas', 'values': ['1', '2']},"
                + "{'type': 'boolean', 'name': 'pet'}]", new com.google.gson.reflect.TypeToken<ArrayList<RouteOption>>() {}.getType());
        CallTaxiRequest request = new CallTaxiRequest();
        request.setRouteCarType(new RouteCarType().setOptions(options));
        // Presetting "bags" checks that the screen preselects the stored value: its spinner must
        // show "2" rather than the first value.
        request.setPreference("bags", "2");
        Intent intent = new Intent().putExtra(RouteCallTaxiPreferencesActivity.EXTRA_CALL_TAXI_REQUEST, request);

        RouteCallTaxiPreferencesActivity activity = Robolectric.buildActivity(RouteCallTaxiPreferencesActivity.class, intent).setup().get();
        // The container holds one row per option, in the options' order, so child 0 is "bags" and
        // child 1 is "pet".
        LinearLayout container = activity.findViewById(R.id.containerLinearLayout);
        assertEquals("2", ((Spinner) container.getChildAt(0).findViewById(R.id.spinner)).getSelectedItem());
        ((CheckBox) container.getChildAt(1).findViewById(R.id.checkBox)).setChecked(true);
        activity.findViewById(R.id.okButton).performClick();

        CallTaxiRequest edited = result(activity, RouteCallTaxiPreferencesActivity.EXTRA_CALL_TAXI_REQUEST);
        assertEquals("2", edited.getPreference("bags"));
        // A ticked boolean option is stored on the request as the string "true".
        assertEquals("true", edited.getPreference("pet"));
    }

    @Test
    public void payPalChosenIsSavedWithTheRequest() throws Exception {
        // The payment forms are given as a pipe-separated list that includes Paypal, along with a
        // PayPal user.
        Preferences.setConfigResponse(new Persister().read(ConfigResponse.class, "<response><status>1</status>"
                + "<forma_pgto>Dinheiro|Paypal</forma_pgto><paypal_user>PAYPAL_API_USER</paypal_user></response>", false));
        Preferences.user.setLoginRequest(new LoginRequest());
        // A stored billing agreement id stands for an account already linked to PayPal.
        Preferences.paypal.setPaypalBillingAgreementId("B-1");
        CallTaxiRequest request = new CallTaxiRequest();
        request.setRequestType(CallTaxiRequest.REQUEST_TYPE_PARTICULAR);
        request.setPayment(new RoutePriceValue().setType("Paypal").setLabel("Paypal"));
        Intent intent = new Intent().putExtra(CallTaxiPaymentActivity.EXTRA_CALL_TAXI_REQUEST, request);

        CallTaxiPaymentActivity activity = Robolectric.buildActivity(CallTaxiPaymentActivity.class, intent).setup().get();
        // The confirm action is a menu item, so it is sent straight to onOptionsItemSelected
        // instead of clicking a view.
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.ok_action));

        CallTaxiRequest saved = result(activity, CallTaxiPaymentActivity.EXTRA_CALL_TAXI_REQUEST);
        assertEquals("Paypal", saved.getPayment().getType());
    }
}
