/*
 * Checks the forgot-password screen in three steps on one activity: an empty field gets the
 * email_required alert, an unknown address gets the server's refusal as a toast, and a known one
 * gets the instructions alert plus a mail recorded in ClientPortal.SENT_MAILS.
 */
package br.com.renrabex.taxifonecliente.activity;

import static br.com.renrabex.taxifonecliente.activity.AccountScreens.alertMessage;
import static br.com.renrabex.taxifonecliente.activity.AccountScreens.type;
import static br.com.renrabex.taxifonecliente.activity.AccountScreens.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import br.com.renrabex.taxifonecliente.R;
import stubs.clientportal.ClientPortal;

@RunWith(RobolectricTestRunner.class)
public class ForgotPasswordActivityTest {

    @Test
    public void aKnownUserGetsTheResetMailAnUnknownOneIsRefused() {
        AccountScreens.startServersAndFetchConfig();
        ForgotPasswordActivity activity = Robolectric.buildActivity(ForgotPasswordActivity.class).setup().get();

        // No wait is needed here: the email_required alert can be read as soon as the click
        // returns.
        activity.findViewById(R.id.sendButton).performClick();
        assertEquals(activity.getString(R.string.email_required), alertMessage());

        type(activity, R.id.emailEditText, "nobody@email.example");
        activity.findViewById(R.id.sendButton).performClick();
        // The refusal comes back from the request as a toast, so the test waits for it before
        // reading it.
        waitFor(() -> ShadowToast.getLatestToast() != null);
        assertEquals("Usuário não encontrado.", ShadowToast.getTextOfLatestToast());

        type(activity, R.id.emailEditText, "cliente@email.example");
        activity.findViewById(R.id.sendButton).performClick();
        assertTrue(alertMessage().startsWith("E-mail com instruções"));
        // The recorded entry joins "0001" and the address with a colon, and it must match exactly.
        assertTrue(ClientPortal.SENT_MAILS.contains("0001:cliente@email.example"));
    }
}
