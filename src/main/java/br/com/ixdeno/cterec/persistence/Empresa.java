package br.com.ixdeno.cterec.persistence;

import java.io.Serializable;

import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;

/**
 * A company met in a document. Native queries read the columns CNPJ, NOME and TIPO, the last one by
 * ordinal.
 */
@Entity
@Table(name = "EMPRESA")
public class Empresa implements Serializable {

	private static final long serialVersionUID = 1L;

	public static enum TIPO_EMPRESA {EMITENTE, REMITENTE, DESTINATARIO}

	@Id
	private String cnpj;
	private String ie;
	private String nome;
	private String endereco;
	private TIPO_EMPRESA tipo;

	public String getCnpj() {
		return cnpj;
	}
	public void setCnpj(String cnpj) {
		this.cnpj = cnpj;
	}
	public void setIe(String ie) {
		this.ie = ie;
	}
	public String getNome() {
		return nome;
	}
	public void setNome(String nome) {
		this.nome = nome;
	}
	public void setEndereco(String endereco) {
		this.endereco = endereco;
	}
	public TIPO_EMPRESA getTipo() {
		return tipo;
	}
	public void setTipo(TIPO_EMPRESA tipo) {
		this.tipo = tipo;
	}
}
