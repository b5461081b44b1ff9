/*
 * Drives the corporate sign-in flow through Robolectric, against the servers and config that
 * AccountScreens.startServersAndFetchConfig prepares. The first test checks the empty-company-id
 * alert and the password prompt, which refuses one password and accepts another. It then saves the
 * confirmation screen and reads the stored account. The second test answers the same prompt after
 * the corporate tab has been replaced by the login tab. The third test writes the account straight
 * into preferences, with no login reply or with no companies, and opens the company screens of a
 * call. The passwordPrompt helper holds the click, wait, type and confirm sequence that the first
 * test runs twice.
 */
package br.com.renrabex.taxifonecliente.activity;

import static br.com.renrabex.taxifonecliente.activity.AccountScreens.alertMessage;
import static br.com.renrabex.taxifonecliente.activity.AccountScreens.type;
import static br.com.renrabex.taxifonecliente.activity.AccountScreens.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import br.com.renrabex.taxifonecliente.R;
import br.com.renrabex.taxifonecliente.feature.calltaxicompany.CallTaxiCompanyVMTest;
import br.com.renrabex.taxifonecliente.feature.calltaxicompany.NewCallTaxiCompanyActivity;
import br.com.renrabex.taxifonecliente.remote.model.CallTaxiRequest;
import br.com.renrabex.taxifonecliente.remote.model.ConfigResponse;
import br.com.renrabex.taxifonecliente.remote.model.LoginRequest;
import br.com.renrabex.taxifonecliente.remote.util.PreferencesUtils;
import br.com.renrabex.taxifonecliente.util.Preferences;

/** Corporate sign-in: the corporate tab's registry check and password prompt, then the data confirmation. */
@RunWith(RobolectricTestRunner.class)
public class CorporateSignInTest {

    /**
     * Returns the prompt already closed, so the caller can read whatever the answer produced, such
     * as a toast or a started activity; callers type the company id and registry number before
     * calling.
     */
    private static AlertDialog passwordPrompt(LoginTabsActivity activity, String password) {
        activity.findViewById(R.id.validateButton).performClick();
        // Requiring passwordSwitch separates the password dialog from any other AlertDialog the
        // screen showed earlier, such as the company_id_required alert in the same test.
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.passwordSwitch) != null);
        AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) prompt.findViewById(R.id.passwordEditText)).setText(password);
        prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Without this wait the caller could read the toast or the started intent before the
        // answer had been handled.
        waitFor(() -> !prompt.isShowing());
        return prompt;
    }

    @Test
    public void anEmployeeWithTheRightPasswordConfirmsTheDataAndReachesTheMap() {
        AccountScreens.startServersAndFetchConfig();
        LoginTabsActivity activity = Robolectric.buildActivity(LoginTabsActivity.class).setup().get();
        // The corporate tab's button may not exist straight after showTab, hence the wait on
        // validateButton.
        activity.showTab("corporate");
        waitFor(() -> activity.findViewById(R.id.validateButton) != null);
        // With both fields empty, the first failure reported is the missing company id.
        activity.findViewById(R.id.validateButton).performClick();
        assertEquals(activity.getString(R.string.company_id_required), alertMessage());

        type(activity, R.id.companyIdEditText, "1");
        type(activity, R.id.reEditText, "1001");
        // A refused password leaves the user on the tab and shows only the incorrect_password
        // toast.
        passwordPrompt(activity, "errada");
        assertEquals(activity.getString(R.string.incorrect_password), ShadowToast.getTextOfLatestToast());
        passwordPrompt(activity, "senha123");
        // peekNextStartedActivity waits without consuming the intent; getNextStartedActivity then
        // takes it, so it can be replayed into the next activity.
        waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent confirm = shadowOf(activity).getNextStartedActivity();
        assertEquals(ConfirmCorporateRegistryDataActivity.class.getName(), confirm.getComponent().getClassName());

        // The confirmation is built from the same intent, so it receives whatever the corporate
        // check put in it.
        ConfirmCorporateRegistryDataActivity confirmation =
                Robolectric.buildActivity(ConfirmCorporateRegistryDataActivity.class, confirm).setup().get();
        // Registry data is shown locked: the name field is disabled and the area code arrives
        // filled with "14".
        assertFalse(confirmation.findViewById(R.id.nameEditText).isEnabled());
        assertEquals("14", ((EditText) confirmation.findViewById(R.id.mobileAreaCodeEditText)).getText().toString());
        // Saving finishes the confirmation, and the next started activity must be the map.
        confirmation.findViewById(R.id.saveButton).performClick();
        waitFor(confirmation::isFinishing);
        assertEquals(MapActivity.class.getName(), shadowOf(confirmation).getNextStartedActivity().getComponent().getClassName());
        // The stored account keeps the typed registry number "1001", and account_type is stored as
        // 1 for this sign-in.
        LoginRequest account = PreferencesUtils.getObject("account", LoginRequest.class);
        assertEquals("1001", account.getRe());
        assertEquals(1, PreferencesUtils.getInt("account_type"));
        // The company screen of a call reads the login reply stored with the account.
        Robolectric.buildActivity(NewCallTaxiCompanyActivity.class,
                new Intent().putExtra(NewCallTaxiCompanyActivity.EXTRA_CALL_TAXI_REQUEST, new CallTaxiRequest())).setup();
    }

    /**
     * Answers the prompt after the tab that opened it is gone, and checks that the confirmation
     * still starts.
     */
    @Test
    public void theRightPasswordOpensTheConfirmationAfterTheCorporateTabWasLeft() {
        AccountScreens.startServersAndFetchConfig();
        LoginTabsActivity activity = Robolectric.buildActivity(LoginTabsActivity.class).setup().get();
        activity.showTab("corporate");
        waitFor(() -> activity.findViewById(R.id.validateButton) != null);
        type(activity, R.id.companyIdEditText, "1");
        type(activity, R.id.reEditText, "1001");
        activity.findViewById(R.id.validateButton).performClick();
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.passwordSwitch) != null);
        AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
        // Switching to the login tab removes the corporate view; waiting until validateButton is
        // null proves the view is gone before the prompt is answered.
        activity.showTab("login");
        waitFor(() -> activity.findViewById(R.id.validateButton) == null);

        ((EditText) prompt.findViewById(R.id.passwordEditText)).setText("senha123");
        // The prompt is confirmed directly here rather than through passwordPrompt, because that
        // helper would click the removed validate button.
        prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        assertEquals(ConfirmCorporateRegistryDataActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void theCompanyScreensOpenWithNoLoginReplyOrNoCompany() {
        // An empty ConfigResponse is enough for these screens to be built.
        Preferences.setConfigResponse(new ConfigResponse());
        LoginRequest account = new LoginRequest();
        // The account carries the shared company list, but no login reply is stored with it.
        account.setEmpresasSerializadas(CallTaxiCompanyVMTest.COMPANIES);
        PreferencesUtils.setObject("account", account);
        CallTaxiRequest request = new CallTaxiRequest();
        // No login reply is stored, so there is no default company nor level 1.
        Robolectric.buildActivity(NewCallTaxiCompanyActivity.class,
                new Intent().putExtra(NewCallTaxiCompanyActivity.EXTRA_CALL_TAXI_REQUEST, request)).setup();
        // The same request, now with an empty company id, is handed to CallTaxiCompanyActivity.
        request.setCompanyId("");
        Robolectric.buildActivity(CallTaxiCompanyActivity.class,
                new Intent().putExtra(CallTaxiCompanyActivity.EXTRA_CALL_TAXI_REQUEST, request)).setup();

        // An account with no companies at all.
        PreferencesUtils.setObject("account", new LoginRequest());
        NewCallTaxiCompanyActivity none = Robolectric.buildActivity(NewCallTaxiCompanyActivity.class,
                new Intent().putExtra(NewCallTaxiCompanyActivity.EXTRA_CALL_TAXI_REQUEST, new CallTaxiRequest())).setup().get();
        // Going back from this screen finishes it with RESULT_OK.
        none.onBackPressed();
        assertTrue(none.isFinishing());
        assertEquals(android.app.Activity.RESULT_OK, shadowOf(none).getResultCode());
    }
}
