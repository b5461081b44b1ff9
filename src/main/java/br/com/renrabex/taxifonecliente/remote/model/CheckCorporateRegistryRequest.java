/*
 * A request for a corporate registry check that carries the company id and re.
 */
package br.com.renrabex.taxifonecliente.remote.model;

import java.util.Map;

public class CheckCorporateRegistryRequest extends AndroidRequest {

    private String companyid;
    private String re;

    /**
     * Adds both fields to the parent's map, whether null or not, under the lowercase key
     * "companyid" that this request uses.
     */
    @Override
    public Map<String, Object> getParams() {
        Map<String, Object> params = super.getParams();
        params.put("companyid", companyid);
        params.put("re", re);
        return params;
    }

    public String getCompanyid() {
        return companyid;
    }

    public void setCompanyid(String companyid) {
        this.companyid = companyid;
    }

    public String getRe() {
        return re;
    }

    public void setRe(String re) {
        this.re = re;
    }
}
