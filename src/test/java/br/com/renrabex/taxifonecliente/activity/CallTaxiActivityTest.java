/*
 * Starts StubServers, then builds CallTaxiActivity with a config parsed from XML, an account email
 * in Preferences, an origin address and a call-taxi link's price range. Tests press the screen's
 * buttons and answer each alert dialog through dialog and answer, which idle the main looper until
 * a dialog with a message shows. One test follows a call through the confirmation and the sent
 * message to the started CallStatusActivity. Another sends an unknown email back to
 * SplashScreenActivity.
 */
package br.com.renrabex.taxifonecliente.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Address;
import android.os.Looper;
import android.widget.TextView;

import br.com.renrabex.taxifonecliente.R;
import br.com.renrabex.taxifonecliente.remote.model.CallTaxiRequest;
import br.com.renrabex.taxifonecliente.remote.model.ConfigResponse;
import br.com.renrabex.taxifonecliente.remote.model.LoginRequest;
import br.com.renrabex.taxifonecliente.service.ConfigService;
import br.com.renrabex.taxifonecliente.util.Preferences;
import br.com.renrabex.taxifonecliente.valueobject.CallTaxiLinkData;
import br.com.renrabex.taxifonecliente.view.CallTaxiFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.simpleframework.xml.core.Persister;

import java.util.Locale;

import stubs.StubServers;

/**
 * Calling a taxi through CallTaxiActivity and the app server's stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class CallTaxiActivityTest {

    static CallTaxiActivity open(String email) throws Exception {
        return build(email).get();
    }

    static ActivityController<CallTaxiActivity> build(String email) throws Exception {
        StubServers.startAll();
        Application app = RuntimeEnvironment.getApplication();
        // The parse is non-strict, so the fields absent from this short XML do not fail it.
        ConfigResponse config = new Persister().read(ConfigResponse.class, "<response><status>1</status>"
                + "<particular>1</particular><empresa>1</empresa><call_status_port>8759</call_status_port></response>", false);
        new ConfigService().saveConfig(config);
        LoginRequest account = new LoginRequest();
        account.setEmail(email);
        // The account carries only the email, and whether the server knows that email decides
        // between the two tests' outcomes.
        Preferences.user.setLoginRequest(account);
        Address origin = new Address(new Locale("pt", "BR"));
        origin.setLatitude(-22.2139);
        origin.setLongitude(-49.9458);
        origin.setThoroughfare("Rua Exemplo");
        origin.setSubThoroughfare("100");
        origin.setSubAdminArea("Marília");
        // A call-taxi link brings its own price range.
        CallTaxiLinkData link = new CallTaxiLinkData();
        link.estimateMin = 20.0;
        link.estimateMax = 25.0;
        Intent intent = new Intent(app, CallTaxiActivity.class)
                .putExtra(CallTaxiFragment.EXTRA_REQUEST, new CallTaxiRequest())
                .putExtra(CallTaxiFragment.EXTRA_ADDRESS, origin)
                .putExtra(CallTaxiFragment.EXTRA_CONFIG, config)
                .putExtra(CallTaxiFragment.EXTRA_CALL_TAXI_LINK_DATA, link);
        // setup takes the activity through create, start, post-create, resume and visible before
        // returning the controller.
        return Robolectric.buildActivity(CallTaxiActivity.class, intent).setup();
    }

    @Test
    public void aRecreatedScreenKeepsOneCallFragment() throws Exception {
        // recreate destroys the activity and rebuilds it from its saved state; a second fragment
        // here would mean a new one was added beside the restored one.
        ActivityController<CallTaxiActivity> controller = build("cliente@email.example").recreate();
        assertEquals(1, controller.get().getSupportFragmentManager().getFragments().size());
    }

    /** The dialog that comes up next, once it has a message. */
    static AlertDialog dialog() {
        // A 15 s wall-clock deadline: the loop idles the main looper and rechecks without
        // sleeping, and it fails with the message once that time passes.
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            // ProgressDialog is a kind of AlertDialog, so it is excluded explicitly; a dialog
            // still without a message is not yet the one wanted.
            if (dialog != null && dialog.isShowing() && !(dialog instanceof ProgressDialog) && shadowOf(dialog).getMessage() != null) {
                return dialog;
            }
            assertTrue("no dialog came up", System.currentTimeMillis() < end);
        }
    }

    static String answer(int button) {
        AlertDialog dialog = dialog();
        // The message is read before the click, which can dismiss the dialog, and dialog() has
        // already ensured that it is not null.
        String message = String.valueOf(shadowOf(dialog).getMessage());
        dialog.getButton(button).performClick();
        // Idling runs whatever the click posted before the caller checks the result.
        shadowOf(Looper.getMainLooper()).idle();
        return message;
    }

    @Test
    public void theCallIsConfirmedSentAndFollowed() throws Exception {
        CallTaxiActivity activity = open("cliente@email.example");
        assertEquals("Rua Exemplo, 100", ((TextView) activity.findViewById(R.id.originTextView)).getText().toString());
        // The range comes from the link's 20.0 and 25.0, each shown with two decimals.
        assertEquals("R$20.00 - R$25.00", ((TextView) activity.findViewById(R.id.priceTextView)).getText().toString());

        activity.findViewById(R.id.paymentButton).performClick();
        Intent payment = shadowOf(activity).getNextStartedActivity();
        assertEquals(CallTaxiPaymentActivity.class.getName(), payment.getComponent().getClassName());
        assertTrue(payment.hasExtra(CallTaxiPaymentActivity.EXTRA_CALL_TAXI_REQUEST));

        activity.findViewById(R.id.callButton).performClick();
        // The server asks first; confirmed, the call goes again with force_call.
        assertEquals("Confirma o pedido do táxi?", answer(DialogInterface.BUTTON_POSITIVE));
        // The second answer is the sent message, for example "Pedido 123 enviado." and then, after
        // a line break, "Acompanhe seu pedido."
        assertTrue(answer(DialogInterface.BUTTON_POSITIVE).matches("Pedido \\d+ enviado\\.\\nAcompanhe seu pedido\\."));

        // Confirming that message opens the status screen and finishes this one.
        assertEquals(CallStatusActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void anUnknownAccountSignsInAgain() throws Exception {
        CallTaxiActivity activity = open("nobody@email.example");
        activity.findViewById(R.id.callButton).performClick();
        // No account on the server has this email, so the call ends in this message, and
        // confirming it starts the splash screen.
        assertEquals("Usuário não identificado", answer(DialogInterface.BUTTON_POSITIVE));
        assertEquals(SplashScreenActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }
}
