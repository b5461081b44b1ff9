package br.com.renrabex.taxifonecliente.remote.model;

import java.io.Serializable;

/**
 * The card as older versions stored it (a Java-serialized list in prefs "savedCreditCards");
 * kept so that data can still be read and converted to CreditCardValues.
 */
public class CreditCard implements Serializable {

    private static final long serialVersionUID = 1L;

    private String alias;
    private String network;
    private String holderName;
    private String number;
    private String expirationDate;
    private String securityCode;

    public String getAlias() {
        return alias;
    }

    public String getNetwork() {
        return network;
    }

    public String getHolderName() {
        return holderName;
    }

    public String getNumber() {
        return number;
    }

    public String getExpirationDate() {
        return expirationDate;
    }

    public String getSecurityCode() {
        return securityCode;
    }
}
