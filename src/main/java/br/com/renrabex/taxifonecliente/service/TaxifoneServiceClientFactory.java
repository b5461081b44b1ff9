/*
 * Builds a TaxifoneServiceClient from application-wide settings: the company code string resource,
 * a fixed timeout, the current language, the version name without dots, the application context
 * and the debuggable flag. Each call creates a new client; nothing is cached.
 */
package br.com.renrabex.taxifonecliente.service;

import br.com.renrabex.taxifonecliente.R;
import br.com.renrabex.taxifonecliente.app.TaxifoneClientApplication;
import br.com.renrabex.taxifonecliente.remote.service.TaxifoneServiceClient;

public class TaxifoneServiceClientFactory {
    /**
     * Passed to TaxifoneServiceClient.create right after the company code; as milliseconds, 12000
     * is 12 seconds.
     */
    private static final int REQUEST_TIMEOUT_IN_MILIS = 12000;

    public static TaxifoneServiceClient create(){
        Boolean isInDebugMode = TaxifoneClientApplication.isDebuggable();
        return TaxifoneServiceClient.create(TaxifoneClientApplication.getContext().getResources().getString(R.string.company_code), REQUEST_TIMEOUT_IN_MILIS,
                                            TaxifoneClientApplication.getLanguage(), TaxifoneClientApplication.getVersionNameWithoutDots(),
                                            TaxifoneClientApplication.getContext(), isInDebugMode);
    }
}
