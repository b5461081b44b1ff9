/*
 * Helpers for the server configuration: how often a complete refresh is due, building a config
 * request from login data, storing a response with a timestamp and reading the remote route flag.
 * saveConfig stamps both the response date and "LAST_COMPLETE_CONFIG_UPDATE_TIME", while
 * saveConfigPartial stamps only the response, letting ConfigTracker time partial and complete
 * refreshes apart.
 */
package br.com.renrabex.taxifonecliente.service;

import br.com.renrabex.taxifonecliente.remote.util.PreferencesUtils;
import br.com.renrabex.taxifonecliente.app.TaxifoneClientApplication;
import br.com.renrabex.taxifonecliente.remote.model.ConfigRequest;
import br.com.renrabex.taxifonecliente.remote.model.ConfigResponse;
import br.com.renrabex.taxifonecliente.remote.model.LoginResponse;
import br.com.renrabex.taxifonecliente.util.Preferences;
import br.com.renrabex.taxifonecliente.valueobject.RouteCarType;

import java.util.Date;

public class ConfigService {

    /**
     * 120000 ms (2 minutes) in debuggable builds, 3600000 ms (1 hour) otherwise.
     */
    public long getConfigUpdateInterval() {
        long updateInterval;
        if (TaxifoneClientApplication.isDebuggable()) {
            updateInterval = 1000 * 60 * 2;
        } else {
            updateInterval = 1000 * 60 * 60;
        }

        return updateInterval;
    }

    public ConfigRequest createConfigRequest(LoginResponse loginResponse) {
        ConfigRequest configRequest = new ConfigRequest();
        configRequest.setCompanyId(loginResponse.getCompanyid());
        configRequest.setRe(loginResponse.getRe());
        configRequest.setMobile(loginResponse.getMobile());
        return configRequest;
    }

    public void saveConfig(ConfigResponse configResponse) {
        Date currentDate = new Date();
        configResponse.setLastUpdateDate(currentDate);
        Preferences.setConfigResponse(configResponse);
        // The same instant as the response's date, so both clocks agree after a complete save.
        PreferencesUtils.setLong("LAST_COMPLETE_CONFIG_UPDATE_TIME", currentDate.getTime());
    }

    public void saveConfigPartial(ConfigResponse configResponse) {
        configResponse.setLastUpdateDate(new Date());
        Preferences.setConfigResponse(configResponse);
    }

    public boolean remoteRouteCalcEnabled() {
        // Requires a stored config response.
        return Preferences.getConfigResponse().useRemoteRouteCalc();
    }

    public boolean remoteRouteCalcEnabled(RouteCarType routeCarType) {
        // A null car type gives false without reading the config.
        return routeCarType != null && Preferences.getConfigResponse().useRemoteRouteCalc();
    }
}
