package br.com.renrabex.taxifonecliente.remote.model;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

/**
 * Reply of getpaypalplustoken: the PayPal Plus access token.
 */
@Root(name = "response", strict = false)
public class PaypalPlusTokenResponse {

    @Element(required = false)
    private String token;

    public String getToken() {
        return token;
    }
}
