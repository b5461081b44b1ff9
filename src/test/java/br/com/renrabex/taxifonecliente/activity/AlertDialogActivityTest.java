/*
 * Opens AlertDialogActivity with a message extra, checks that its dialog shows that message under
 * the title "Mensagem", and checks that pressing OK finishes the activity.
 */
package br.com.renrabex.taxifonecliente.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class AlertDialogActivityTest {

    @Test
    public void showsTheMessageAndOkCloses() {
        AlertDialogActivity activity = Robolectric.buildActivity(AlertDialogActivity.class,
                new Intent().putExtra(AlertDialogActivity.EXTRA_IN_MESSAGE, "Seu táxi chegou")).setup().get();

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Seu táxi chegou", shadowOf(dialog).getMessage().toString());
        assertEquals("Mensagem", shadowOf(dialog).getTitle().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Whatever the click posts to the main looper runs only when the looper is idled, so this
        // drain must come before the finishing check.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
    }
}
