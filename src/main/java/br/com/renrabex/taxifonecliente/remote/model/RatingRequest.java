/*
 * Request model for a rating that holds identifiers, the rating text, an observation and two
 * optional Boolean flags. It flattens them into a parameter map that extends the map from
 * AndroidRequest.getParams(). Callers use either the six-argument constructor or the no-argument
 * one with setters, then call getParams() to get the values to send.
 */
package br.com.renrabex.taxifonecliente.remote.model;

import java.util.Map;

public class RatingRequest extends AndroidRequest {
	
	
    private String companyId;
	
    private String re;
	
    private String mobile;
	
    private String code;
	
	private String rating;
	
	private String obs;
    
	private Boolean wontRateNow;
	
	private Boolean contest;
	
    public RatingRequest()
    {
    }

    public RatingRequest(String companyId, String re, String mobile, String code, String rating, String obs)
    {
        this.companyId = companyId;
        this.re = re;
        this.mobile = mobile;
        this.code = code;
        this.rating = rating;
        this.obs = obs;
    }

    /**
     * The six string fields are always put, even when null, while the two Boolean flags are added
     * only when set; every key is lower-case except wontRateNow.
     */
    public Map<String, Object> getParams() {

        Map<String, Object> params = super.getParams();
        params.put("companyid", getCompanyId());
        params.put("re", getRe());
        params.put("mobile", getMobile());
        params.put("code", getCode());
        params.put("rating", getRating());
        params.put("obs", getObs());
        // Boolean.toString gives "true" or "false", so an unset flag sends no key at all rather
        // than "false".
        if(contest != null) {
        	params.put("contest", contest.toString());
        }
        if(wontRateNow != null) {
        	params.put("wontRateNow", wontRateNow.toString());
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

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getRating() {
        return rating;
    }

    public void setRating(String rating) {
        this.rating = rating;
    }

    public String getObs() {
        return obs;
    }

    public void setObs(String obs) {
        this.obs = obs;
    }

	public Boolean getWontRateNow() {
		return wontRateNow;
	}

	public void setWontRateNow(Boolean wontRateNow) {
		this.wontRateNow = wontRateNow;
	}

	public Boolean getContest() {
		return contest;
	}

	public void setContest(Boolean contest) {
		this.contest = contest;
	}
}
