package br.com.renrabex.taxifonecliente.remote.model;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

/**
 * Adds discount and price fields to the generic reply; all are optional strings that may stay
 * null.
 */
@Root(strict = false)
public class OriginNonStandardResponse extends GenericResponse {

    /**
     * Mensagem para ser exibida em forma de alert
     */
    @Element(required = false)
    private String msg;

    /**
     * Percentual de desconto
     */
    @Element(name = "desconto", required = false)
    private String desconto;

    /**
     * Mensagem para exibir o desconto (percentual ou valor em R$)
     */
    @Element(name = "desconto_msg", required = false)
    private String descontoMsg;

    /**
     * O valor do desconto pode ser um percentual ou um valor em R$
     */
    @Element(name = "desconto_valor", required = false)
    private String descontoValor;

    /**
     * Valor da corrida
     */
    @Element(name = "fixed_price", required = false)
    private String fixedPrice;

    /**
     * Descrição do custo da corrida (particular)
     */
    @Element(name = "ride_cost_descr_particular", required = false)
    private String rideCostDescrParticular;

    /**
     * Descrição do custo da corrida (empresa)
     */
    @Element(name = "ride_cost_descr_company", required = false)
    private String rideCostDescrCompany;

    public String getMsg() {
        return msg;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }

    /**
     * The discount comes as text, either a percentage or an amount in R$; descontoMsg holds the
     * text ready for display.
     */
    public String getDesconto() {
        return desconto;
    }

    public void setDesconto(String desconto) {
        this.desconto = desconto;
    }

    public String getDescontoMsg() {
        return descontoMsg;
    }

    public void setDescontoMsg(String descontoMsg) {
        this.descontoMsg = descontoMsg;
    }

    public String getDescontoValor() {
        return descontoValor;
    }

    public void setDescontoValor(String descontoValor) {
        this.descontoValor = descontoValor;
    }

    /**
     * The ride price comes as raw text from the server; callers must parse it and handle null.
     */
    public String getFixedPrice() {
        return fixedPrice;
    }

    public void setFixedPrice(String fixedPrice) {
        this.fixedPrice = fixedPrice;
    }

    public String getRideCostDescrParticular() {
        return rideCostDescrParticular;
    }

    public void setRideCostDescrParticular(String rideCostDescrParticular) {
        this.rideCostDescrParticular = rideCostDescrParticular;
    }

    public String getRideCostDescrCompany() {
        return rideCostDescrCompany;
    }

    public void setRideCostDescrCompany(String rideCostDescrCompany) {
        this.rideCostDescrCompany = rideCostDescrCompany;
    }
}
