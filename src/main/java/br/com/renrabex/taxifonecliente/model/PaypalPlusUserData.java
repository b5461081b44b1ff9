/*
 * A serializable holder of payer contact, name and CPF fields; remembered cards are kept as one
 * string.
 */
package br.com.renrabex.taxifonecliente.model;

import java.io.Serializable;

public class PaypalPlusUserData implements Serializable {
    public String email;
    public String phone;
    public String rememberedCards;
    public String firstName;
    public String lastName;
    public String cpf;
}
