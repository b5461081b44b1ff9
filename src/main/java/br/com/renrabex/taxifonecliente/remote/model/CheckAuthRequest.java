/*
 * Builds the parameter map for an authentication check from the company id, re and mobile, and
 * adds the Facebook id only when it is non-empty.
 */
package br.com.renrabex.taxifonecliente.remote.model;

import java.util.Map;

public class CheckAuthRequest extends AndroidRequest {

    private String companyId;
    private String re;
    private String mobile;

    /**
     * <p>
     * Descrição: Identificador do facebook.</p>
     * <p>
     * Uso: Enviado apenas quando preenchido.</p>
     */
    private String facebookId;

    /**
     * Leaves every field null; fill the fields through the setters before calling getParams.
     */
    public CheckAuthRequest() {

    }

    public CheckAuthRequest(String companyId, String re, String mobile, String facebookId) {
        this.companyId = companyId;
        this.re = re;
        this.mobile = mobile;
        this.facebookId = facebookId;
    }

    /**
     * Starts from the parent's map and adds the fields under the keys this request sends.
     * companyId, re and mobile go in even when they are null. fcbkid is skipped for null or "", so
     * no empty id is sent.
     */
    @Override
    public Map<String, Object> getParams() {
        Map<String, Object> params = super.getParams();
        params.put("companyId", companyId);
        params.put("re", re);
        params.put("mobile", mobile);

        if (facebookId != null && !facebookId.isEmpty()) {
            params.put("fcbkid", this.facebookId);
        }

        return params;
    }

    public String getCompanyId() {
        return companyId;
    }

    public void setCompanyId(String companyId) {
        this.companyId = companyId;
    }

    public String getRe() {
        return re;
    }

    public void setRe(String re) {
        this.re = re;
    }

    public String getMobile() {
        return mobile;
    }

    public void setMobile(String mobile) {
        this.mobile = mobile;
    }

    public String getFacebookId() {
        return facebookId;
    }

    public void setFacebookId(String facebookId) {
        this.facebookId = facebookId;
    }

}
