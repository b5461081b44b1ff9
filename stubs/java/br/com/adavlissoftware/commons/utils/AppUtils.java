/*
 * Shows a long toast or a titled alert with one button, which runs an optional click listener or
 * none.
 */
package br.com.adavlissoftware.commons.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.Toast;

/**
 * Stand-in for the outside commons library's AppUtils (no registry serves it): only the members the
 * app calls.
 */
public class AppUtils {

    public static void showToastLong(Activity activity, String message) {
        Toast.makeText(activity, message, Toast.LENGTH_LONG).show();
    }

    public static void showSimpleDialog(Activity activity, String title, String message, String button) {
        showSimpleDialog(activity, title, message, button, null);
    }

    public static void showSimpleDialog(Activity activity, String title, String message, String button,
                                        DialogInterface.OnClickListener onClick) {
        new AlertDialog.Builder(activity)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(button, onClick)
                .show();
    }
}
