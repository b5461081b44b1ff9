/*
 * Simple XML model of a fare reply with nine optional Double values, a status code, an erro text
 * and a tem_cadastro flag. Missing elements leave the boxed fields null. isErro reads only status,
 * and temCadastro() reads only tem_cadastro; strict = false skips unmapped elements.
 */
package br.com.renrabex.taxifonecliente.remote.model;

import java.io.Serializable;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

/**
 * The class is Serializable without a declared serialVersionUID, so the warning is silenced and
 * the serialized form follows the class's current fields.
 */
@SuppressWarnings("serial")
@Root(strict = false)
public class ValorBandeiradaResponse implements Serializable {
	
	public static final String STATUS_SUCCESS = "1";
	public static final String STATUS_FAIL = "2";
	
	/**
	 * Boxed Double so an absent element stays null; unboxing a getter result into a double without
	 * a null check would throw NullPointerException.
	 */
	@Element(name = "valor_bandeirada", required = false)
	private Double valorBandeirada;
	
	@Element(name = "valor_km_b1", required = false)
	private Double valorKmB1;
	
	@Element(name = "valor_km_b2", required = false)
	private Double valorKmB2;
	
	@Element(name = "valor_moto_bandeirada", required = false)
	private Double valorMotoBandeirada;
	
	@Element(name = "valor_moto_km_b1", required = false)
	private Double valorMotoKmB1;
	
	@Element(name = "valor_moto_km_b2", required = false)
	private Double valorMotoKmB2;
	
	@Element(name = "valor_acima_de_km", required = false)
	private Double valorAcimaDeKm;
	
	@Element(name = "valor_km_b1_acima_de", required = false)
	private Double valorKmB1AcimaDe;
	
	@Element(name = "valor_km_b2_acima_de", required = false)
	private Double valorKmB2AcimaDe;
	
	@Element(required = false)
	private String status;
	
	/**
	 * Error text from the reply; isErro does not look at it, only at status.
	 */
	@Element(required = false)
	private String erro;
	
	@Element(name = "tem_cadastro", required = false)
	private String temCadastro;

	public boolean isErro() {
		// Only a status equal to STATUS_FAIL ("2") counts as an error; null, STATUS_SUCCESS or any
		// other code returns false.
		return (status != null && status.equals(STATUS_FAIL));
	}

	public boolean temCadastro() {
		// Calling equals on the literal keeps a null field from throwing: absent or any value
		// other than "1" gives false, the opposite default from
		// TaxiStatusResponse.showAlreadyEmbarked().
		return ("1".equals(temCadastro));
	}

	//region Getters & Setters

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public String getErro() {
		return erro;
	}

	public void setErro(String erro) {
		this.erro = erro;
	}

	public String getTemCadastro() {
		return temCadastro;
	}

	public void setTemCadastro(String temCadastro) {
		this.temCadastro = temCadastro;
	}

	/**
	 * May return null when valor_bandeirada was absent; the same holds for every Double getter
	 * below.
	 */
	public Double getValorBandeirada() {
		return valorBandeirada;
	}

	public void setValorBandeirada(Double valorBandeirada) {
		this.valorBandeirada = valorBandeirada;
	}

	public Double getValorKmB1() {
		return valorKmB1;
	}

	public void setValorKmB1(Double valorKmB1) {
		this.valorKmB1 = valorKmB1;
	}

	public Double getValorKmB2() {
		return valorKmB2;
	}

	public void setValorKmB2(Double valorKmB2) {
		this.valorKmB2 = valorKmB2;
	}

	public Double getValorMotoBandeirada() {
		return valorMotoBandeirada;
	}

	public void setValorMotoBandeirada(Double valorMotoBandeirada) {
		this.valorMotoBandeirada = valorMotoBandeirada;
	}

	public Double getValorMotoKmB1() {
		return valorMotoKmB1;
	}

	public void setValorMotoKmB1(Double valorMotoKmB1) {
		this.valorMotoKmB1 = valorMotoKmB1;
	}

	public Double getValorMotoKmB2() {
		return valorMotoKmB2;
	}

	public void setValorMotoKmB2(Double valorMotoKmB2) {
		this.valorMotoKmB2 = valorMotoKmB2;
	}

	public Double getValorAcimaDeKm() {
		return valorAcimaDeKm;
	}

	public void setValorAcimaDeKm(Double valorAcimaDeKm) {
		this.valorAcimaDeKm = valorAcimaDeKm;
	}

	public Double getValorKmB1AcimaDe() {
		return valorKmB1AcimaDe;
	}

	public void setValorKmB1AcimaDe(Double valorKmB1AcimaDe) {
		this.valorKmB1AcimaDe = valorKmB1AcimaDe;
	}

	public Double getValorKmB2AcimaDe() {
		return valorKmB2AcimaDe;
	}

	public void setValorKmB2AcimaDe(Double valorKmB2AcimaDe) {
		this.valorKmB2AcimaDe = valorKmB2AcimaDe;
	}

	//endregion
}
