package br.com.renrabex.taxifonecliente.activity;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.os.Looper;
import android.widget.TextView;

import org.robolectric.shadows.ShadowAlertDialog;

import java.util.function.BooleanSupplier;

import br.com.renrabex.taxifonecliente.remote.model.ConfigRequest;
import br.com.renrabex.taxifonecliente.remote.model.LoginRequest;
import br.com.renrabex.taxifonecliente.remote.model.LoginResponse;
import br.com.renrabex.taxifonecliente.remote.model.SetPasswordRequest;
import br.com.renrabex.taxifonecliente.service.AuthenticationService;
import br.com.renrabex.taxifonecliente.service.ConfigService;
import br.com.renrabex.taxifonecliente.service.TaxifoneServiceClientFactory;
import stubs.StubServers;

/** What the sign-in and account screens' tests share: typing, and waiting for the app's background work. */
final class AccountScreens {

    private AccountScreens() {
    }

    /** Starts the stand-ins and stores the company's config from the app server, as the splash screen does. */
    static void startServersAndFetchConfig() {
        StubServers.startAll();
        new ConfigService().saveConfig(TaxifoneServiceClientFactory.create().configSync(new ConfigRequest()));
    }

    /** The app server's answer to a login with this e-mail and password. */
    static LoginResponse login(String email, String password) {
        LoginRequest request = new LoginRequest();
        request.setAction("login");
        request.setEmail(email);
        request.setPassword(AuthenticationService.createPasswordHash(password));
        return TaxifoneServiceClientFactory.create().loginSync(request);
    }

    static void setPassword(String email, String password) {
        SetPasswordRequest request = new SetPasswordRequest();
        request.setEmail(email);
        request.setPassword(AuthenticationService.createPasswordHash(password));
        TaxifoneServiceClientFactory.create().setPasswordSync(request);
    }

    static void type(Activity activity, int id, String text) {
        ((TextView) activity.findViewById(id)).setText(text);
    }

    /** Runs the main looper until the condition holds (the app's AsyncTasks run on real threads). */
    static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            assertTrue("timed out", System.currentTimeMillis() < end);
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** The message of the alert dialog (not a progress dialog) that is shown, dismissing it. */
    static String alertMessage() {
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog)
                && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        String message = String.valueOf(shadowOf(dialog).getMessage());
        dialog.dismiss();
        return message;
    }
}
