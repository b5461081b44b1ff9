/*
 * Shows the message passed in EXTRA_IN_MESSAGE in a titled alert dialog owned by this activity,
 * and finishes the activity when OK is pressed.
 */
package br.com.renrabex.taxifonecliente.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;

import br.com.renrabex.taxifonecliente.R;

public class AlertDialogActivity extends Activity {

    public static String EXTRA_IN_MESSAGE = "EXTRA_IN_MESSAGE";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A missing extra gives null, so the dialog shows only its title.
        String message = getIntent().getStringExtra(EXTRA_IN_MESSAGE);

        new AlertDialog.Builder(this)
            .setTitle(R.string.message)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    finish();
                }
            })
            .show();
    }
}
