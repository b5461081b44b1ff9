/*
 * The parsed XML reply of the authentication check; isAuthDataOk combines the password status and
 * the email into one pass/fail answer.
 */
package br.com.renrabex.taxifonecliente.remote.model;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

@Root(strict = false)
public class CheckAuthResponse {

    @Element(name = "password_status", required = false)
    private String passwordStatus;

    @Element(required = false)
    private String error;

    @Element(name = "email", required = false)
    private String email;

    /**
     * True only when password_status is exactly "1" and the email is present and non-empty. For
     * example, status "1" with email "" gives false.
     */
    public boolean isAuthDataOk() {
        return (passwordStatus != null && passwordStatus.equals("1") && email != null && email.length() != 0);
    }

    public String getPasswordStatus() {
        return passwordStatus;
    }

    public void setPasswordStatus(String passwordStatus) {
        this.passwordStatus = passwordStatus;
    }

    public String getError() {
        return error;
    }

    public void setError(String error) {
        this.error = error;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }
}
