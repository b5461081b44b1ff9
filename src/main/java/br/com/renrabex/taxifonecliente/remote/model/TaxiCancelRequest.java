/*
 * Identifies a user and a ride code for cancel, writing four keys over the base parameters in
 * getParams.
 */
package br.com.renrabex.taxifonecliente.remote.model;

import java.util.Map;

/**
 * Parameters of the cancel function: the user and the code of the ride to cancel.
 */
public class TaxiCancelRequest extends AndroidRequest {

    private String companyId;
    private String re;
    private String name;
    private String code;

    @Override
    public Map<String, Object> getParams() {
        Map<String, Object> params = super.getParams();
        params.put("companyid", companyId);
        params.put("re", re);
        params.put("name", name);
        // If setCode was not called, the key is put with a null value and
        // TaxifoneServiceClient.cancel still sends the request.
        params.put("code", code);
        return params;
    }

    public void setCompanyId(String companyId) {
        this.companyId = companyId;
    }

    public void setRe(String re) {
        this.re = re;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setCode(String code) {
        this.code = code;
    }
}
