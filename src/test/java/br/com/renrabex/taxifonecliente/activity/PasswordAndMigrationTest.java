/*
 * Runs the set-password screen and the two-step migration of an old account against servers
 * started before each test. Set-password first shows an alert when the confirmation differs, then
 * saves, finishes and opens the map. A login with the new password shows that the server took it,
 * and the previous password is then put back. Migration puts a field error on the seven-digit
 * 1495555. For a mobile the server knows, it confirms a dialog and feeds the started intent into
 * the password step, which ends on the map and lets the migrated account log in.
 */
package br.com.renrabex.taxifonecliente.activity;

import static br.com.renrabex.taxifonecliente.activity.AccountScreens.alertMessage;
import static br.com.renrabex.taxifonecliente.activity.AccountScreens.type;
import static br.com.renrabex.taxifonecliente.activity.AccountScreens.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;

import androidx.appcompat.app.AlertDialog;

import com.google.android.material.textfield.TextInputLayout;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import br.com.renrabex.taxifonecliente.R;
import br.com.renrabex.taxifonecliente.remote.model.LoginRequest;
import br.com.renrabex.taxifonecliente.remote.util.PreferencesUtils;

/** Setting a password, and migrating an account of the old system by its mobile. */
@RunWith(RobolectricTestRunner.class)
public class PasswordAndMigrationTest {

    /**
     * Runs before every test, so each one starts with the servers up and the config fetched.
     */
    @Before
    public void setUp() {
        AccountScreens.startServersAndFetchConfig();
    }

    @Test
    public void setPasswordChecksTheConfirmationAndTheNewPasswordLogsIn() {
        // Only the mobile is stored in the local account; the email the password is set for comes
        // from the intent extra.
        LoginRequest account = new LoginRequest();
        account.setMobile("14955556666");
        PreferencesUtils.setObject("account", account);
        Intent intent = new Intent().putExtra(SetPasswordActivity.EXTRA_IN_EMAIL, "cliente@email.example");
        SetPasswordActivity activity = Robolectric.buildActivity(SetPasswordActivity.class, intent).setup().get();
        type(activity, R.id.passwordEditText, "nova-senha");
        type(activity, R.id.passwordConfirmationEditText, "outra");
        activity.findViewById(R.id.saveButton).performClick();
        // No wait comes before this check, because the mismatch alert is already showing when
        // performClick returns.
        assertEquals(activity.getString(R.string.password_confirmation_incorrect), alertMessage());

        // Only the confirmation is retyped; the password field still holds the value typed
        // earlier.
        type(activity, R.id.passwordConfirmationEditText, "nova-senha");
        activity.findViewById(R.id.saveButton).performClick();
        // The save goes through the server in the background, so the test polls until the screen
        // finishes.
        waitFor(activity::isFinishing);
        assertEquals(MapActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(AccountScreens.login("cliente@email.example", "nova-senha").isStatusSuccess());
        // Puts back the password that the other tests log in with, since the change is kept by the
        // server.
        AccountScreens.setPassword("cliente@email.example", "senha123");
    }

    @Test
    public void aMobileTheServerKnowsIsMigratedWithANewPassword() {
        MigrateUserPhoneActivity phone = Robolectric.buildActivity(MigrateUserPhoneActivity.class).setup().get();
        // The seven-digit number is refused before any lookup, and the error is set on the field's
        // TextInputLayout rather than shown as an alert.
        type(phone, R.id.cellEditText, "1495555");
        phone.findViewById(R.id.nextButton).performClick();
        assertEquals(phone.getString(R.string.user_migrate_cell_phone_error),
                ((TextInputLayout) phone.findViewById(R.id.cellTextInputLayout)).getError().toString());

        type(phone, R.id.cellEditText, "14966660000");
        phone.findViewById(R.id.nextButton).performClick();
        // The lookup runs in the background, so the test waits until an androidx AlertDialog is
        // the latest dialog and then presses its positive button.
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> shadowOf(phone).peekNextStartedActivity() != null);
        Intent next = shadowOf(phone).getNextStartedActivity();
        assertEquals(MigrateUserPasswordActivity.class.getName(), next.getComponent().getClassName());

        // The intent the phone step started is passed straight to the password step, so every
        // extra the phone step attached reaches it.
        MigrateUserPasswordActivity password = Robolectric.buildActivity(MigrateUserPasswordActivity.class, next).setup().get();
        type(password, R.id.passwordEditText, "migrada");
        password.findViewById(R.id.nextButton).performClick();
        // Migration completes in the background; the screen finishing marks the end of it.
        waitFor(password::isFinishing);
        assertEquals(MapActivity.class.getName(), shadowOf(password).getNextStartedActivity().getComponent().getClassName());
        // The migrated account logs in with the new password under the email the server holds for
        // that mobile.
        assertTrue(AccountScreens.login("antigo@email.example", "migrada").isStatusSuccess());
    }
}
