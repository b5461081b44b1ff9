/*
 * Carries the user and the app version for the history and agenda queries, adding five keys to the
 * base parameters in getParams.
 */
package br.com.renrabex.taxifonecliente.remote.model;

import java.util.Map;

/**
 * Parameters of the history and agenda functions.
 */
public class TaxiAgendaRequest extends AndroidRequest {

    private String version;
    private String companyId;
    private String name;
    private String re;
    private String mobile;

    @Override
    public Map<String, Object> getParams() {
        Map<String, Object> params = super.getParams();
        // Every setter is optional; a field never set is still put with a null value, so all five
        // keys are present in the returned map.
        params.put("version", version);
        params.put("companyid", companyId);
        params.put("name", name);
        params.put("re", re);
        params.put("mobile", mobile);
        return params;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public void setCompanyId(String companyId) {
        this.companyId = companyId;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setRe(String re) {
        this.re = re;
    }

    public void setMobile(String mobile) {
        this.mobile = mobile;
    }
}
