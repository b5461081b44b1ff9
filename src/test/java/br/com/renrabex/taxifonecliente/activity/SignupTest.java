/*
 * Drives PIN-based sign-up end to end against stub servers, through the sign-up tab and through
 * the SignupActivity and PinValidationActivity pair. Sign-up stores a PIN and an account in
 * PreferencesUtils. The stored "account_status" is 1 while the PIN is pending and 2 once it is
 * validated, as the asserts show. Each test uses its own email and mobile, so accounts registered
 * on the shared stub server do not clash.
 */
package br.com.renrabex.taxifonecliente.activity;

import static br.com.renrabex.taxifonecliente.activity.AccountScreens.alertMessage;
import static br.com.renrabex.taxifonecliente.activity.AccountScreens.type;
import static br.com.renrabex.taxifonecliente.activity.AccountScreens.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.RadioButton;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import br.com.renrabex.taxifonecliente.R;
import br.com.renrabex.taxifonecliente.remote.model.LoginRequest;
import br.com.renrabex.taxifonecliente.remote.util.PreferencesUtils;

/** Sign-up with a PIN: the sign-up tab (SignupFragment), and SignupActivity with PinValidationActivity. */
@RunWith(RobolectricTestRunner.class)
public class SignupTest {

    @Before
    public void setUp() {
        // Each test needs the stub servers running and the config already fetched before any
        // screen is built.
        AccountScreens.startServersAndFetchConfig();
    }

    /**
     * Fills every field the form requires with the same password typed twice. Callers override a
     * single field afterwards to test one failure.
     */
    private static void fillForm(Activity activity, String email, String mobile) {
        type(activity, R.id.mobilePosfixEditText, mobile);
        type(activity, R.id.text_name, "Nova Cliente");
        ((RadioButton) activity.findViewById(R.id.femaleRadioButton)).setChecked(true);
        type(activity, R.id.text_email, email);
        type(activity, R.id.passwordEditText, "segredo");
        type(activity, R.id.passwordConfirmationEditText, "segredo");
    }

    /** The app server refuses the validation of an account it does not know: the PIN stays pending. */
    private static void aRefusedValidationLeavesThePinPending(Activity activity) {
        // The real account is saved and replaced by a blank one, so the validation request names
        // an account the server does not know. It is restored at the end so that later steps send
        // the real account again.
        LoginRequest account = PreferencesUtils.getObject("account", LoginRequest.class);
        PreferencesUtils.setObject("account", new LoginRequest());
        // The correct stored PIN is typed, so the toast and the unchanged status come from the
        // server's refusal, not from a wrong PIN.
        type(activity, R.id.text_pin_code, PreferencesUtils.getString("pin"));
        activity.findViewById(R.id.btnValidatePin).performClick();
        waitFor(() -> "Não foi possível validar PIN.".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(1, PreferencesUtils.getInt("account_status"));
        PreferencesUtils.setObject("account", account);
    }

    @Test
    public void theSignUpTabAsksForThePinAndAValidatedPinOpensTheMap() {
        LoginTabsActivity activity = Robolectric.buildActivity(LoginTabsActivity.class).setup().get();
        activity.showTab("signup");
        // The sign-up tab's views appear only once its fragment is attached, which happens after
        // showTab returns.
        waitFor(() -> activity.findViewById(R.id.btnRegistry) != null);
        activity.findViewById(R.id.btnRegistry).performClick();
        // Submitting the empty form reports the mobile first.
        assertEquals(activity.getString(R.string.mobile_field_required), alertMessage());

        fillForm(activity, "cadastro.aba@email.example", "14911110001");
        activity.findViewById(R.id.btnRegistry).performClick();
        waitFor(() -> activity.findViewById(R.id.pinLayout).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, activity.findViewById(R.id.signupLayout).getVisibility());

        // A wrong PIN such as "0" is rejected and the alert is checked straight after the click,
        // with no wait.
        type(activity, R.id.text_pin_code, "0");
        activity.findViewById(R.id.btnValidatePin).performClick();
        assertEquals(activity.getString(R.string.pin_error), alertMessage());
        activity.findViewById(R.id.link_to_resend_pin).performClick();
        waitFor(() -> ShadowToast.getLatestToast() != null);
        assertEquals(activity.getString(R.string.pin_new_success), ShadowToast.getTextOfLatestToast());
        aRefusedValidationLeavesThePinPending(activity);

        type(activity, R.id.text_pin_code, PreferencesUtils.getString("pin"));
        activity.findViewById(R.id.btnValidatePin).performClick();
        // After the correct PIN is accepted, the map screen is started asynchronously, so the test
        // waits for the start before reading it. The stored status then moves from 1 to 2.
        waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        assertEquals(MapActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertEquals(2, PreferencesUtils.getInt("account_status"));
        waitFor(activity::isFinishing);
    }

    @Test
    public void aNewUserOfSignupActivityValidatesThePinOnThePinScreen() {
        // The new-user flag makes SignupActivity show the PIN layout after registering, as the
        // wait below checks.
        Intent intent = new Intent().putExtra(SignupActivity.EXTRA_IN_IS_NEW_USER_REGISTRATION, true);
        SignupActivity signup = Robolectric.buildActivity(SignupActivity.class, intent).setup().get();
        fillForm(signup, "cadastro.tela@email.example", "14911110002");
        signup.findViewById(R.id.btnRegistry).performClick();
        waitFor(() -> signup.findViewById(R.id.pinLayout).getVisibility() == View.VISIBLE);
        assertEquals(1, PreferencesUtils.getInt("account_status"));

        // The PIN screen is built with no intent and works from the pending account and PIN left
        // in preferences by the sign-up.
        PinValidationActivity pin = Robolectric.buildActivity(PinValidationActivity.class).setup().get();
        type(pin, R.id.text_pin_code, "0");
        pin.findViewById(R.id.btnValidatePin).performClick();
        assertEquals(pin.getString(R.string.pin_error), alertMessage());
        aRefusedValidationLeavesThePinPending(pin);
        type(pin, R.id.text_pin_code, PreferencesUtils.getString("pin"));
        pin.findViewById(R.id.btnValidatePin).performClick();
        waitFor(pin::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(pin).getResultCode());
        assertEquals(2, PreferencesUtils.getInt("account_status"));
        // Logging in with the new email and password confirms that the server now holds the
        // validated account.
        assertTrue(AccountScreens.login("cadastro.tela@email.example", "segredo").isStatusSuccess());
    }

    @Test
    public void theSignUpTabRefusesAConfirmationThatDiffersFromThePassword() {
        LoginTabsActivity activity = Robolectric.buildActivity(LoginTabsActivity.class).setup().get();
        activity.showTab("signup");
        waitFor(() -> activity.findViewById(R.id.btnRegistry) != null);
        fillForm(activity, "cadastro.confirma@email.example", "14911110003");
        type(activity, R.id.passwordConfirmationEditText, "segredo2");
        activity.findViewById(R.id.btnRegistry).performClick();
        assertEquals(activity.getString(R.string.password_confirmation_incorrect), alertMessage());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.signupLayout).getVisibility());
    }
}
