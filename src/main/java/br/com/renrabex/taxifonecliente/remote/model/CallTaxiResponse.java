/*
 * Maps the XML reply to a taxi call into string fields through Simple XML and adds two checks on
 * them. Callers compare getStatus with the STATUS_* constants to choose between success, failure
 * with an error, and a follow-up question. The two helpers answer the authentication-error and
 * force-call cases.
 */
package br.com.renrabex.taxifonecliente.remote.model;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

/**
 * strict = false lets the parser skip elements that have no matching field, and required = false
 * leaves an absent element's field null.
 */
@Root(strict = false)
public class CallTaxiResponse {

    /**
     * Resposta de sucesso
     */
    public static final String STATUS_SUCCESS = "1";

    /**
     * Resposta de falha, com a mensagem no campo error
     */
    public static final String STATUS_FAIL = "2";

    /**
     * Resposta intermediária, com uma pergunta no campo question
     */
    public static final String STATUS_QUESTION = "3";

    @Element(required = false)
    private String status;

    @Element(required = false)
    private String error;

    @Element(required = false)
    private String code;

    @Element(required = false)
    private String obs;

    @Element(required = false)
    private String question;

    @Element(name = "force_call", required = false)
    private String forceCall;

    /**
     * Status "9" counts as an authentication error, apart from the three STATUS_* values; a null
     * status gives false.
     */
    public boolean isStatusAuthenticationError() {
        return (status != null && status.equals("9"));
    }

    /**
     * Calling equals on the constant makes a missing force_call element read as false; only the
     * exact text "1" counts.
     */
    public boolean isForceCall() {
        return "1".equals(this.forceCall);
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getError() {
        return error;
    }

    public void setError(String error) {
        this.error = error;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getObs() {
        return obs;
    }

    public void setObs(String obs) {
        this.obs = obs;
    }

    public String getQuestion() {
        return question;
    }

    public void setQuestion(String question) {
        this.question = question;
    }

    public String getForceCall() {
        return forceCall;
    }

    public void setForceCall(String forceCall) {
        this.forceCall = forceCall;
    }
}
