/*
 * The XML reply to the current-status query, which Simple XML maps into string fields under their
 * exact element names. Callers compare getStatus with STATUS_SUCCESS and read error on failure.
 * The pending-order flag and the scheduled-order count stay raw text, so any numeric or boolean
 * reading is left to the caller.
 */
package br.com.renrabex.taxifonecliente.remote.model;

import org.simpleframework.xml.Element;

@Element
public class CurrentStatusResponse {

    /**
     * Resposta de sucesso do serviço
     */
    public static final String STATUS_SUCCESS = "1";

    @Element(name = "status", required = false)
    private String status;

    @Element(name = "error", required = false)
    private String error;

    /**
     * Element names are case-sensitive in the mapping, so "TemPedidoEmAndamento" and "Msg_client"
     * must match the XML exactly. Each field is null when its element is absent.
     */
    @Element(name = "TemPedidoEmAndamento", required = false)
    private String temPedidoEmAndamento;

    @Element(name = "QtdePedidosAgendados", required = false)
    private String qtdePedidosAgendados;

    @Element(name = "Msg_client", required = false)
    private String msgClient;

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

    public String getTemPedidoEmAndamento() {
        return temPedidoEmAndamento;
    }

    public void setTemPedidoEmAndamento(String temPedidoEmAndamento) {
        this.temPedidoEmAndamento = temPedidoEmAndamento;
    }

    public String getQtdePedidosAgendados() {
        return qtdePedidosAgendados;
    }

    public void setQtdePedidosAgendados(String qtdePedidosAgendados) {
        this.qtdePedidosAgendados = qtdePedidosAgendados;
    }

    public String getMsgClient() {
        return msgClient;
    }

    public void setMsgClient(String msgClient) {
        this.msgClient = msgClient;
    }
}
