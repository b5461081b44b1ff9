/*
 * Callback pair that receives either a result object or a failure response string.
 */
package br.com.renrabex.taxifonecliente.remote.service;

public interface OriginalServiceResultHandler {

    void onSucess(Object result);

    void onFailure(String response);
}
