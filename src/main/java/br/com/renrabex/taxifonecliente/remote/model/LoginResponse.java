/*
 * Holds the elements that the login-family replies carry. Simple XML reads them, ignoring unknown
 * elements and leaving missing ones null. The status and account-type checks compare fixed
 * strings. The default ids of the corporate hierarchy are kept as text and turned into Long by
 * toLong on every read, so a bad value yields null rather than an exception.
 */
package br.com.renrabex.taxifonecliente.remote.model;

import java.io.Serializable;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

/**
 * Reply of the login function (actions login, registry, migrate and update); stored with Gson as
 * the signed-in user. "empresas" is the JSON text of the corporate companies.
 */
@Root(name = "response", strict = false)
public class LoginResponse implements Serializable {

    /**
     * Compared with equals, so a status with leading or trailing spaces does not count as success.
     */
    public static final String STATUS_SUCCESS = "1";

    /**
     * The user exists but has not validated the PIN sent to them yet.
     */
    public static final String STATUS_PIN_NOT_VALIDATED = "4";

    public static final String ACCOUNT_TYPE_CORPORATE = "corporate";

    /**
     * Every element is optional; a reply lacking one leaves the field null, so each getter may
     * return null.
     */
    @Element(name = "status", required = false)
    private String status;

    @Element(name = "error", required = false)
    private String error;

    @Element(name = "pin", required = false)
    private String pin;

    @Element(name = "name", required = false)
    private String name;

    @Element(name = "email", required = false)
    private String email;

    @Element(name = "companyid", required = false)
    private String companyid;

    @Element(name = "re", required = false)
    private String re;

    @Element(name = "mobile", required = false)
    private String mobile;

    @Element(name = "cpf", required = false)
    private String cpf;

    @Element(name = "gender", required = false)
    private String gender;

    /**
     * Compared case-sensitively in isAccountTypeCorporate, so "Corporate" would not count.
     */
    @Element(name = "account_type", required = false)
    private String accountType;

    @Element(name = "empresas", required = false)
    private String empresas;

    /**
     * These five default ids stay as text here and are parsed only in their getters;
     * centroCustoDefault after them is returned as text.
     */
    @Element(name = "empresa_id_default", required = false)
    private String empresaIdDefault;

    @Element(name = "nivel1_id_default", required = false)
    private String nivel1IdDefault;

    @Element(name = "nivel2_id_default", required = false)
    private String nivel2IdDefault;

    @Element(name = "unidade_id_default", required = false)
    private String unidadeIdDefault;

    @Element(name = "departamento_id_default", required = false)
    private String departamentoIdDefault;

    @Element(name = "centro_custo_default", required = false)
    private String centroCustoDefault;

    @Element(name = "paypal_plus_balance", required = false)
    private String paypalPlusBalance;

    @Element(name = "paypal_plus_remcard", required = false)
    private String paypalPlusRememberedCards;

    /**
     * Trims before parsing, so " 42 " gives 42. Null, "", "   ", "abc" and "1.5" give null, and a
     * value beyond the long range also gives null because Long.valueOf throws
     * NumberFormatException.
     */
    private static Long toLong(String value) {
        try {
            return value == null || value.trim().isEmpty() ? null : Long.valueOf(value.trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }

    public boolean isStatusSuccess() {
        return STATUS_SUCCESS.equals(status);
    }

    /**
     * isStatusSuccess is false for status "4", so the two checks never both hold.
     */
    public boolean isStatusPinNotValidated() {
        return STATUS_PIN_NOT_VALIDATED.equals(status);
    }

    public boolean isAccountTypeCorporate() {
        return ACCOUNT_TYPE_CORPORATE.equals(accountType);
    }

    public String getStatus() {
        return status;
    }

    public String getError() {
        return error;
    }

    public String getPin() {
        return pin;
    }

    public String getName() {
        return name;
    }

    public String getEmail() {
        return email;
    }

    public String getCompanyid() {
        return companyid;
    }

    public String getRe() {
        return re;
    }

    public String getMobile() {
        return mobile;
    }

    public String getCpf() {
        return cpf;
    }

    public String getGender() {
        return gender;
    }

    public String getEmpresas() {
        return empresas;
    }

    /**
     * Parsed again on every call; an empty or non-numeric element gives null, not zero.
     */
    public Long getEmpresaIdDefault() {
        return toLong(empresaIdDefault);
    }

    public Long getNivel1IdDefault() {
        return toLong(nivel1IdDefault);
    }

    public Long getNivel2IdDefault() {
        return toLong(nivel2IdDefault);
    }

    public Long getUnidadeIdDefault() {
        return toLong(unidadeIdDefault);
    }

    public Long getDepartamentoIdDefault() {
        return toLong(departamentoIdDefault);
    }

    public String getCentroCustoDefault() {
        return centroCustoDefault;
    }

    public String getPaypalPlusBalance() {
        return paypalPlusBalance;
    }

    public String getPaypalPlusRememberedCards() {
        return paypalPlusRememberedCards;
    }

    /**
     * The only setter, letting the remembered-cards text be replaced after the reply was read.
     */
    public void setPaypalPlusRememberedCards(String paypalPlusRememberedCards) {
        this.paypalPlusRememberedCards = paypalPlusRememberedCards;
    }
}
