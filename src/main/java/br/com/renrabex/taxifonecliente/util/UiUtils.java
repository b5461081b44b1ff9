/*
 * Small Activity helpers for the soft keyboard, status bar height and delayed work on the main
 * thread.
 */
package br.com.renrabex.taxifonecliente.util;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;

public class UiUtils {

    public static void hideKeyboard(Activity activity) {
        InputMethodManager manager = (InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE);

        // The root view's window token is used, so the keyboard hides even when no view has focus.
        manager.hideSoftInputFromWindow(activity.getWindow().getDecorView().getRootView().getWindowToken(), 0);
    }

    public static void showKeyboard(Activity activity){
        activity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
    }

    public static int getStatusBarHeight(Activity activity) {
        int result = 0;
        // Looks up the platform dimension by name; if it is not found, the id is 0 and the method
        // returns 0.
        int resourceId = activity.getResources().getIdentifier("status_bar_height", "dimen", "android");

        if (resourceId > 0) {
            result = activity.getResources().getDimensionPixelSize(resourceId);
        }

        return result;
    }

    public static void runOnUiThreadWithDelay(Context context, Runnable action, int millis) {
        // The delay is in milliseconds, and the action runs on the context's main looper.
        new Handler(context.getMainLooper()).postDelayed(action, millis );
    }
}
