/*
 * Checks both sign-in routes of LoginTabsActivity, with servers and config prepared afresh before
 * each test. The email route reports an empty field, refuses a wrong password, then opens
 * MapActivity and stores the account. The Facebook route, for an unknown user, opens
 * SignupActivity with Facebook's id, name and email. There the user signs up, confirms the pin and
 * reaches the map. After a logout, the same Facebook button signs in directly.
 */
package br.com.renrabex.taxifonecliente.activity;

import static br.com.renrabex.taxifonecliente.activity.AccountScreens.alertMessage;
import static br.com.renrabex.taxifonecliente.activity.AccountScreens.type;
import static br.com.renrabex.taxifonecliente.activity.AccountScreens.waitFor;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.RadioButton;

import com.facebook.FacebookSdk;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import br.com.renrabex.taxifonecliente.R;
import br.com.renrabex.taxifonecliente.remote.model.LoginRequest;
import br.com.renrabex.taxifonecliente.remote.util.PreferencesUtils;
import br.com.renrabex.taxifonecliente.service.AuthenticationService;

@RunWith(RobolectricTestRunner.class)
public class LoginTabsActivityTest {

    private LoginTabsActivity activity;

    @Before
    public void setUp() {
        // Each test gets a new activity, so the state of one test's fields never reaches another.
        AccountScreens.startServersAndFetchConfig();
        activity = Robolectric.buildActivity(LoginTabsActivity.class).setup().get();
    }

    @Test
    public void loginCatchesAnEmptyFieldRefusesAWrongPasswordAndOpensTheMap() {
        // With every field empty, the email is the first one reported.
        activity.findViewById(R.id.authenticateButton).performClick();
        assertEquals(activity.getString(R.string.email_required), alertMessage());

        type(activity, R.id.emailEditText, "cliente@email.example");
        type(activity, R.id.passwordEditText, "errada");
        activity.findViewById(R.id.authenticateButton).performClick();
        // The refusal arrives as a toast only after the request, hence the wait.
        waitFor(() -> ShadowToast.getLatestToast() != null);
        assertEquals("E-mail ou senha inválidos", ShadowToast.getTextOfLatestToast());

        type(activity, R.id.passwordEditText, "senha123");
        activity.findViewById(R.id.authenticateButton).performClick();
        // A successful sign-in finishes the tab screen and starts the map.
        waitFor(activity::isFinishing);
        assertEquals(MapActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        LoginRequest account = PreferencesUtils.getObject("account", LoginRequest.class);
        // The stored password is the fixed value asserted here, not the text that was typed.
        assertEquals("3D261043A74BA608C887", account.getPassword());
        // The stored account also carries a mobile number that the test never typed.
        assertEquals("14955556666", account.getMobile());
    }

    @Test
    public void aNewFacebookUserSignsUpWithThePinAndSignsInWithFacebookAgain() {
        activity.findViewById(R.id.facebookLoginButton).performClick();
        waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent signup = shadowOf(activity).getNextStartedActivity();
        assertEquals(SignupActivity.class.getName(), signup.getComponent().getClassName());
        // Each extra must equal what FacebookSdk reports for the current user.
        assertEquals(FacebookSdk.getUserId(), signup.getStringExtra(SignupActivity.EXTRA_IN_FACEBOOK_USER_ID));
        assertEquals(FacebookSdk.getUserName(), signup.getStringExtra(SignupActivity.EXTRA_IN_USER_NAME));
        assertEquals(FacebookSdk.getUserEmail(), signup.getStringExtra(SignupActivity.EXTRA_IN_USER_EMAIL));

        SignupActivity signupActivity = Robolectric.buildActivity(SignupActivity.class, signup).setup().get();
        // "14988881234" is typed, and the stored mobile below is that number with "55" in front.
        type(signupActivity, R.id.mobilePosfixEditText, "14988881234");
        ((RadioButton) signupActivity.findViewById(R.id.maleRadioButton)).setChecked(true);
        signupActivity.findViewById(R.id.btnRegistry).performClick();
        waitFor(() -> signupActivity.findViewById(R.id.pinLayout).getVisibility() == View.VISIBLE);
        assertEquals("5514988881234", PreferencesUtils.getObject("account", LoginRequest.class).getMobile());
        // The pin typed is the one stored under "pin" in preferences.
        type(signupActivity, R.id.text_pin_code, PreferencesUtils.getString("pin"));
        signupActivity.findViewById(R.id.btnValidatePin).performClick();
        waitFor(signupActivity::isFinishing);
        assertEquals(MapActivity.class.getName(), shadowOf(signupActivity).getNextStartedActivity().getComponent().getClassName());

        // "Trocar de conta", then the Facebook button again
        new AuthenticationService().logout(signupActivity);
        LoginTabsActivity again = Robolectric.buildActivity(LoginTabsActivity.class).setup().get();
        again.findViewById(R.id.facebookLoginButton).performClick();
        waitFor(again::isFinishing);
        assertEquals(MapActivity.class.getName(), shadowOf(again).getNextStartedActivity().getComponent().getClassName());
    }
}
