/*
 * Carries the account identifiers and password for setPassword and writes them into the base
 * request's parameter map under lower-case keys.
 */
package br.com.renrabex.taxifonecliente.remote.model;

import java.util.Map;

/**
 * Parameters of the setPassword function; the password is already hashed by the caller.
 */
public class SetPasswordRequest extends AndroidRequest {

    private String companyId;
    private String re;
    private String mobile;
    private String email;
    private String password;

    @Override
    public Map<String, Object> getParams() {
        Map<String, Object> params = super.getParams();
        // A field that was never set is still put, with a null value; the key is "companyid"
        // although the field is companyId.
        params.put("companyid", companyId);
        params.put("re", re);
        params.put("mobile", mobile);
        params.put("email", email);
        params.put("password", password);
        // Returns the map obtained from the base, with these five keys replacing any base entries
        // of the same name.
        return params;
    }

    public void setCompanyId(String companyId) {
        this.companyId = companyId;
    }

    public void setRe(String re) {
        this.re = re;
    }

    public void setMobile(String mobile) {
        this.mobile = mobile;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public void setPassword(String password) {
        this.password = password;
    }
}
