/*
 * Drives the account-update form, which is SignupActivity opened with the new-registration extra
 * set to false, against the servers that the shared helpers start. A helper writes an account, an
 * account type and a status into preferences before building the screen, so the form is filled
 * from them. The tests check the shown fields and the PIN area, then save an edited name through
 * the server. They also check that changing account opens the login screen as a fresh task and
 * nulls the stored password.
 */
package br.com.renrabex.taxifonecliente.activity;

import static br.com.renrabex.taxifonecliente.activity.AccountScreens.type;
import static br.com.renrabex.taxifonecliente.activity.AccountScreens.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;

import br.com.renrabex.taxifonecliente.R;
import br.com.renrabex.taxifonecliente.remote.model.LoginRequest;
import br.com.renrabex.taxifonecliente.remote.util.PreferencesUtils;

/** My data: SignupActivity in update mode, and changing account. */
@RunWith(RobolectricTestRunner.class)
public class MyDataTest {

    /**
     * The preferences must be written before buildActivity, because setup() runs onCreate through
     * onResume and the asserted fields come from these values. Each call overwrites the stored
     * account, which is how the second test starts over with a clean form.
     */
    private static SignupActivity myData(int accountStatus) {
        LoginRequest account = new LoginRequest();
        account.setEmail("cliente@email.example");
        account.setPassword("3D261043A74BA608C887");
        account.setName("Cliente Teste");
        account.setGender("female");
        account.setMobile("5514955556666");
        account.setCpf("12345678909");
        account.setRe("77");
        PreferencesUtils.setObject("account", account);
        PreferencesUtils.setInt("account_type", 2);
        PreferencesUtils.setInt("account_status", accountStatus);
        Intent intent = new Intent().putExtra(SignupActivity.EXTRA_IN_IS_NEW_USER_REGISTRATION, false);
        return Robolectric.buildActivity(SignupActivity.class, intent).setup().get();
    }

    @Test
    public void myDataShowsTheAccountAndItsPendingPin() {
        AccountScreens.startServersAndFetchConfig();
        // With account status 1 the PIN layout is asserted visible.
        SignupActivity activity = myData(1);
        assertEquals("12345678909", ((TextView) activity.findViewById(R.id.text_cpf)).getText().toString());
        // The stored mobile keeps the country code 55, but the field shows the number without it:
        // 5514955556666 is displayed as 14955556666.
        assertEquals("14955556666", ((TextView) activity.findViewById(R.id.mobileNumberEditText)).getText().toString());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.pinLayout).getVisibility());
    }

    @Test
    public void myDataSavesAChangedNameAndChangeAccountLogsOut() {
        AccountScreens.startServersAndFetchConfig();
        SignupActivity activity = myData(2);
        type(activity, R.id.text_name, "Cliente Renomeada");
        activity.findViewById(R.id.btnRegistry).performClick();
        // Saving happens in the background, so the test polls until the form finishes before
        // asking the server for the account.
        waitFor(activity::isFinishing);
        // The name is read from a fresh login, so it reflects what the server now holds rather
        // than what the form kept locally.
        assertEquals("Cliente Renomeada", AccountScreens.login("cliente@email.example", "senha123").getName());
        // The number left unchanged goes back whole, with its country code.
        assertEquals("5514955556666", AccountScreens.login("cliente@email.example", "senha123").getMobile());

        // A new form is built because the first one has finished; status 2 is stored again along
        // with the same account.
        activity = myData(2);
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.changeAccountItem));
        // Confirming the change-account dialog starts the logout, and the login screen is opened
        // afterwards without blocking, hence the wait below.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The lambda needs an effectively final variable, and activity was reassigned above, so
        // its current value is copied first.
        SignupActivity changed = activity;
        waitFor(() -> shadowOf(changed).peekNextStartedActivity() != null);
        Intent login = shadowOf(activity).getNextStartedActivity();
        assertEquals(LoginTabsActivity.class.getName(), login.getComponent().getClassName());
        // FLAG_ACTIVITY_CLEAR_TASK on the login intent makes the login screen start a new task, so
        // the old screens are not kept behind it.
        assertTrue((login.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
        // The account object is still in preferences after logout; only its password is null.
        assertNull(PreferencesUtils.getObject("account", LoginRequest.class).getPassword());
    }
}
