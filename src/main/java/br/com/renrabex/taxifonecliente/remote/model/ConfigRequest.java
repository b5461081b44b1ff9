/*
 * Adds three keys to the base class's fresh ordered map each time getParams is called. A field
 * that was never set is still put, with a null value.
 */
package br.com.renrabex.taxifonecliente.remote.model;

import java.util.Map;

/**
 * Parameters of the config function: the user's company, registration and mobile.
 */
public class ConfigRequest extends AndroidRequest {

    private String companyId;
    private String re;
    private String mobile;

    @Override
    public Map<String, Object> getParams() {
        Map<String, Object> params = super.getParams();
        // The key is the lowercase "companyid", unlike the camel-case field.
        params.put("companyid", companyId);
        params.put("re", re);
        params.put("mobile", mobile);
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
}
