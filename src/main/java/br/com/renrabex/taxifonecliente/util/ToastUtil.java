/*
 * Shows toasts: the showWithMainThread variants post the toast to the main looper, so they can be
 * called from any thread, while showDarkToastShort inflates the toast_dark layout and shows it
 * directly on the calling thread.
 */
package br.com.renrabex.taxifonecliente.util;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import br.com.renrabex.taxifonecliente.R;
import br.com.renrabex.taxifonecliente.app.TaxifoneClientApplication;

public class ToastUtil {

    public static void showWithMainThread (String message, Context context) {
        new Handler(Looper.getMainLooper()).post(() -> Toast.makeText(context, message, Toast.LENGTH_SHORT).show());
    }

    public static void showWithMainThread (String message, int duration, Context context) {
        new Handler(Looper.getMainLooper()).post(() -> Toast.makeText(context, message, duration).show());
    }

    public static void showLongWithMainThread (String message) {
        // Uses the application context, so no Activity is needed.
        showWithMainThread(message, Toast.LENGTH_LONG, TaxifoneClientApplication.getContext());
    }

    public static void showDarkToastShort (Context context, String text) {
        LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // Inflated with no parent view, since the Toast holds the layout itself.
        View toastLayout = inflater.inflate(R.layout.toast_dark, null);
        TextView textView = toastLayout.findViewById(R.id.messageTextView);
        textView.setText(text);

        Toast toast = new Toast(context);
        toast.setView(toastLayout);
        toast.setDuration(Toast.LENGTH_SHORT);

        toast.show();
    }

}
