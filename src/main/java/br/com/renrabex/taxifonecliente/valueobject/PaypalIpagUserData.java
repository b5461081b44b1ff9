package br.com.renrabex.taxifonecliente.valueobject;

import java.io.Serializable;

/**
 * The user's PayPal customer (through iPag) as kept in preferences (Gson JSON).
 */
public class PaypalIpagUserData implements Serializable {

    private String customerId;
    private String cpf;

    public String getCustomerId() {
        return customerId;
    }

    public String getCpf() {
        return cpf;
    }
}
