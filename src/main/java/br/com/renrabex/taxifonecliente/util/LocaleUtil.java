/*
 * Returns the locale held by the configuration of the given context's resources; the context must
 * not be null.
 */
package br.com.renrabex.taxifonecliente.util;

import android.content.Context;
import android.content.res.Configuration;

import java.util.Locale;

    public class LocaleUtil {

        public static Locale getCurrent(Context context) {
            Configuration configuration = context
                    .getResources().getConfiguration();
            return configuration.locale;
        }

    }
