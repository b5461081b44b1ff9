/*
 * Sends an HTTP request for a named service method to the configured service hosts and returns the
 * first response body. requestUrl first lets PropertiesUpdater refresh settings if needed, then
 * walks the host list rotated to start at the last host that answered, giving each host up to two
 * attempts one second apart. On a host's first failed attempt it fetches the remote properties,
 * once per instance until resetState clears the flag. If the hosts or port differ, it saves them
 * and restarts the whole walk by throwing ConfigHasChangedException. If every host fails, it
 * forces an update and retries only when new hosts appeared; otherwise it throws.
 */
package br.com.renrabex.taxifonecliente.remote.service;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;

import br.com.renrabex.taxifonecliente.event.UserMessageEvent;
import br.com.renrabex.taxifonecliente.remote.model.ConfigResponse;
import br.com.renrabex.taxifonecliente.remote.util.EnvironmentUtil;
import br.com.renrabex.taxifonecliente.remote.util.LogUtil;
import br.com.renrabex.taxifonecliente.service.PropertiesUpdater;
import br.com.renrabex.taxifonecliente.util.Preferences;
import br.com.renrabex.taxifonecliente.util.StringUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.greenrobot.eventbus.EventBus;

public class TaxifoneServiceRequest {

    private static final String TAG = TaxifoneServiceRequest.class.getSimpleName();
    /**
     * Pause between failed attempts on the same host, passed to Thread.sleep and so in
     * milliseconds.
     */
    private static final int TIME_BETWEEN_ATTEMPTS = 1000;
    /**
     * Attempts per host before the walk moves on to the next host in the queue.
     */
    private static final int REQUEST_ATTEMPTS = 2;
    private final Context context;
    /**
     * Set once the remote properties have been fetched after a failure, so later failures skip the
     * fetch; only resetState clears it.
     */
    private boolean isConfigUpdated;
    private PropertiesUpdater propertiesUpdater;
    /**
     * Connect and read timeout for every request except login, which overrides it with 70 * 1000.
     */
    private final int timeout;

    public TaxifoneServiceRequest(String companyCode, int timeout, Context context, String version) {

        this.timeout = timeout;
        this.context = context;

        propertiesUpdater = new PropertiesUpdater(companyCode, version, context);
    }

    /**
     * Lets the next failed request fetch and compare the remote properties again.
     */
    public void resetState() {
        isConfigUpdated = false;
    }

    public String requestUrl(String url, Map<String, Object> urlParams) {
        propertiesUpdater.updateIfNeeded();

        EnvironmentUtil.isDebuggable(context);

        // A null result means every host in the queue failed all of its attempts.
        String result = requestUrlOnCurrentServiceHosts(url, urlParams);

        if (result != null) {
            return result;
        }

        // Snapshot of the host list before the forced update, compared below to detect hosts not
        // yet tried.
        List<String> hosts = Preferences.service.getHostsList();

        // Unlike updateIfNeeded, this always updates, which may replace the stored host list.
        propertiesUpdater.update();

        List<String> updatedHosts = Preferences.service.getHostsList();

        // only retry when the update brought hosts not tried yet
        if (!hosts.containsAll(updatedHosts)) {
            // The second walk's result is returned as is, so it is null if the new hosts also
            // fail.
            return requestUrlOnCurrentServiceHosts(url, urlParams);
        }

        // Reached when the update added no untried host: with hosts [a,b] before and [b] after,
        // containsAll is true, so there is no retry.
        throw new RuntimeException("não foi possível obter resposta do serviço; método: " + url);
    }

    private Properties fakeConfig() {

        Properties props = new Properties();

        props.put("hostsPref", "localhost");
        props.put("portPrefClient", "8888");

        return props;
    }

    private void changeServiceHostsPrefsToTestConfigReloading() {

        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor edit = preferences.edit();

        edit.putString("taxifoneService.hosts.current", "service-b.example");
        edit.putString("taxifoneService.hosts", "service-a.example,service-b.example");

        edit.commit();
    }

    /**
     * Tries the hosts in rotated order and stores the first one that answers as the current host,
     * so the next call starts there.
     */
    private String requestUrlOnCurrentServiceHosts(String url, Map<String, Object> urlParams) {

        try {
            // The queue is rebuilt from preferences on each call, so a restart after
            // ConfigHasChangedException reads whatever hosts are stored at that point.
            final List<String> queue = queueServiceHosts(Preferences.service.getHostsCurrentHost());

            for (final String service : queue) {

                final String response = tryToRequestUrlUpToMaxAttempts(service, url, urlParams);

                if (response != null) {
                    Preferences.service.setHostsCurrentHost(service);

                    return response;
                }
            }

            return null;

        } catch (ConfigHasChangedException e) {
            // The exception is thrown only while isConfigUpdated is false, and the flag is set to
            // true just before the throw, so the recursive call cannot throw it again and the
            // recursion stays one level deep.
            Log.d(LogUtil.getTag(getClass()), "configurações mudaram; tentando novamente com novas configurações");

            return requestUrlOnCurrentServiceHosts(url, urlParams);
        }
    }

    /**
     * Rotates the host list so that it starts at the current host.
     */
    private List<String> queueServiceHosts(String current) {

        List<String> hosts = Preferences.service.getHostsList();

        // The list is returned unrotated when there is no current host, when there is a single
        // host, or when the current host is no longer listed.
        if (StringUtils.isNullOrEmpty(current) || hosts.size() == 1 || !hosts.contains(current)) {
            return hosts;
        }

        String[] result = new String[hosts.size()];

        int currentIdx = hosts.indexOf(current);

        if (currentIdx == 0) {
            return hosts;
        }

        // With hosts [a,b,c,d] and current c: currentIdx is 2 and offset is 2, so c and d go to
        // slots 0 and 1 and a and b go to slots 2 and 3, giving [c,d,a,b].
        int offset = hosts.size() - currentIdx;

        for (int i = 0; i < hosts.size(); i++) {

            if (i < currentIdx) {
                result[i + offset] = hosts.get(i);

            } else {
                result[i - currentIdx] = hosts.get(i);
            }
        }

        return Arrays.asList(result);
    }

    /**
     * Builds the URL for this host and method, then runs it up to REQUEST_ATTEMPTS times. Returns
     * the body from the first call that does not throw, or null once all attempts fail; it may
     * instead throw ConfigHasChangedException or, on interrupt, RuntimeException.
     */
    protected String tryToRequestUrlUpToMaxAttempts(String service, final String url, Map<String, Object> urlParams) {

        String responseStr = null;

        // The stored config can supply dedicated addresses per method; when it is null, every
        // branch below falls back to the service host settings.
        ConfigResponse config = Preferences.getConfigResponse();

        int attempt = 0;

        while (attempt < REQUEST_ATTEMPTS) {
            boolean callStatusPattern = url.equals("callStatus");

            String servicePort = null;

            String originalServiceAddress = "";

            // First match wins. callStatus and rating use the call-status port on the same host,
            // and radar swaps in the radar IP and port. Route uses its own port, and a hosts
            // override uses the hosts port. Otherwise the first stored service address, if there
            // is one, replaces host and port entirely.
            if ((callStatusPattern || url.equals("rating")) && config != null && !StringUtils.isNullOrEmpty(config.getCallStatusPort())) {
                servicePort = config.getCallStatusPort();

            } else if (url.equals("radar") && config != null && !StringUtils.isNullOrEmpty(config.getRadarIp())) {
                service = config.getRadarIp();
                servicePort = config.getRadarPort();

            } else if (url.equals("route") && config != null && !StringUtils.isNullOrEmpty(config.getRoutePort())) {
                servicePort = config.getRoutePort();

            } else if (Preferences.service.hasHostsOverride()) {
                servicePort = Preferences.service.getHostsPort();

            } else {
                List<String> originalServiceMethodPaths = Preferences.service.getServiceAddressList();

                if (originalServiceMethodPaths.isEmpty()) {
                    servicePort = Preferences.service.getHostsPort();

                } else {
                    originalServiceAddress = originalServiceMethodPaths.get(0);
                }
            }

            // Progress messages carry the 1-based attempt number, so the second config attempt
            // posts "(2)".
            if (url.equals("config")) {
                EventBus.getDefault().post(new UserMessageEvent("Carregando configurações (" + (attempt + 1) + ")..."));
            }

            if (url.equals("login")) {
                EventBus.getDefault().post(new UserMessageEvent("Realizando login (" + (attempt + 1) + ")..."));
            }

            String httpClientType = TaxifoneHttpClient.TYPE_APACHE;
            int requestTimeout = timeout;

            // Login always uses TYPE_HTTP_URL_REQUEST with 70 * 1000 timeouts instead of the
            // configured timeout.
            if (url.equals("login")) {
                httpClientType = TaxifoneHttpClient.TYPE_HTTP_URL_REQUEST;
                requestTimeout = 70 * 1000;
            }

            String baseUrl;

            if (originalServiceAddress.isEmpty()) {

                if (StringUtils.isNullOrEmpty(servicePort)) {
                    servicePort = Preferences.service.getHostsPort();
                }

                if (StringUtils.isNullOrEmpty(servicePort)) {
                    baseUrl = "http://" + service + "/" + url;

                } else {
                    baseUrl = "http://" + service + ":" + servicePort + "/" + url;
                }

            } else {

                // A full service address is used as a prefix, with a slash added only when it
                // lacks one, and it always switches the client to TYPE_HTTP_URL_REQUEST.
                if (originalServiceAddress.endsWith("/")) {
                    baseUrl = originalServiceAddress + url;
                } else {
                    baseUrl = originalServiceAddress + "/" + url;
                }

                httpClientType = TaxifoneHttpClient.TYPE_HTTP_URL_REQUEST;
            }

            TaxifoneHttpClient client = TaxifoneHttpClient.Builder.create(httpClientType)
                    .setBaseUrl(baseUrl)
                    .setUrlParams(urlParams)
                    .setConnectTimeout(requestTimeout)
                    .setReadTimeout(requestTimeout)
                    .build();

            Log.d(this.getClass().getSimpleName(), String.format("realizando requisição (%s): %s", httpClientType, client.getCompleteUrl()));

            try {

                client.execute();
                responseStr = client.getResponseBody();
                // The first call that does not throw ends the loop; its body is returned without
                // further checks.
                break;
            } catch (Exception e) {
                Log.e(LogUtil.getTag(getClass()), String.format("erro ao realizar requisição: (%s): %s", httpClientType, client.getCompleteUrl()), e);

                // Config failures add a two-second pause before the regular delay below, and an
                // interrupt during that pause is ignored.
                if (url.equals("config")) {
                    EventBus.getDefault().post(new UserMessageEvent("Não foi possível obter configurações (erro \"" + e.getMessage() + "\")"));

                    try {
                        Thread.sleep(2000);
                    } catch (InterruptedException exc) {
                        /*NOP*/
                    }
                }

                // Runs only on a host's first failed attempt, and only while no fetch has yet been
                // done on this instance, to see whether the hosts or port changed remotely.
                if (attempt == 0 && !this.isConfigUpdated) {

                    Properties properties = propertiesUpdater.fetch();

                    isConfigUpdated = true;

                    // A change is saved and then unwinds to requestUrlOnCurrentServiceHosts, which
                    // restarts the whole host walk.
                    if (configHasChanged(properties)) {

                        propertiesUpdater.save(properties);

                        throw new ConfigHasChangedException();

                    } else {
                        Log.d(LogUtil.getTag(getClass()), "configurações não mudaram; continuando...");
                    }
                }

                attempt++;

                try {
                    Log.d(LogUtil.getTag(getClass()), "tentativas de realizar requisição: " + attempt
                            + "; aguardando " + TIME_BETWEEN_ATTEMPTS + " (ms)" + " para nova tentativa");
                    // An interrupt during this wait aborts the request with a RuntimeException
                    // instead of trying again.
                    Thread.sleep(TIME_BETWEEN_ATTEMPTS);
                } catch (InterruptedException exc) {
                    Log.e(TAG, "erro ao requisitar serviço: " + url, exc);
                    throw new RuntimeException("erro ao requisitar serviço: " + url, exc);
                }
            }
        }

        return responseStr;
    }

    /**
     * Joins the non-null entries as key=value pairs separated by &, percent-encoding only the
     * values with Uri.encode. For example {a=1, b=null, c=x y} gives a=1&c=x%20y, in the map's
     * iteration order; an empty map gives an empty string.
     */
    public static String toQueryString(Map<String, Object> params) {
        List<String> result = new ArrayList<>();

        for (String key : params.keySet()) {
            if (params.get(key) == null) {
                continue;
            }

            String value = Uri.encode(params.get(key).toString());

            result.add(key + "=" + value);
        }

        return TextUtils.join("&", result);
    }

    /**
     * Reports a change when the stored hosts string or hosts port differs from the fetched
     * hostsPref or portPrefClient; a missing property counts as a change, because equals(null) is
     * false.
     */
    private boolean configHasChanged(Properties properties) {
        if (!Preferences.service.getHostsString().equals(getServiceHostsFromConfig(properties))) {
            return true;
        }

        if (!Preferences.service.getHostsPort().equals(getServiceHostsPortFromConfig(properties))) {
            return true;
        }

        return false;
    }

    private String getServiceHostsFromConfig(Properties properties) {
        return properties.getProperty("hostsPref");
    }

    private String getServiceHostsPortFromConfig(Properties properties) {
        return properties.getProperty("portPrefClient");
    }

    /**
     * Unchecked signal that unwinds from an attempt to requestUrlOnCurrentServiceHosts after new
     * config was saved.
     */
    class ConfigHasChangedException extends RuntimeException {
    }
}
