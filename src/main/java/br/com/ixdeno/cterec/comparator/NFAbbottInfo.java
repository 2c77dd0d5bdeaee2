/*
 * Serializable record of one incoming-invoice row, filled through setters and read by
 * ExcelDocumentGenerator, which writes one spreadsheet row per instance in its own column order.
 * When chave or cnpjdest is null, the generator leaves that cell out of the row.
 */
package br.com.ixdeno.cterec.comparator;

import java.io.Serializable;
import java.util.Date;

/**
 * One row of LF.LF_NF_ENTRADA, with the XMLINFO key and recipient when a matching note was found.
 */
public class NFAbbottInfo implements Serializable {

	/**
	 * A fixed version keeps serialized instances readable after compatible changes to the class.
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * Both dates reach the report as dd/MM/yyyy HH:mm:ss text, not as date cells.
	 */
	private Date DT_EMISSAO;
	private Date DT_ENTRADA;
	private String DOCNUM;
	private String NUM_NF;
	private String SERIE;
	private String CGC_CPF;
	/**
	 * As a primitive it is never null, so the report always gets a numeric cell for it; an unset
	 * total is written as 0.
	 */
	private float TOTAL_DA_NOTA;
	private String chave;
	private String cnpjdest;

	public Date getDT_EMISSAO() {
		return DT_EMISSAO;
	}

	public void setDT_EMISSAO(Date dT_EMISSAO) {
		DT_EMISSAO = dT_EMISSAO;
	}

	public Date getDT_ENTRADA() {
		return DT_ENTRADA;
	}

	public void setDT_ENTRADA(Date dT_ENTRADA) {
		DT_ENTRADA = dT_ENTRADA;
	}

	public String getDOCNUM() {
		return DOCNUM;
	}

	public void setDOCNUM(String dOCNUM) {
		DOCNUM = dOCNUM;
	}

	public String getNUM_NF() {
		return NUM_NF;
	}

	public void setNUM_NF(String nUM_NF) {
		NUM_NF = nUM_NF;
	}

	public String getSERIE() {
		return SERIE;
	}

	public void setSERIE(String sERIE) {
		SERIE = sERIE;
	}

	public String getCGC_CPF() {
		return CGC_CPF;
	}

	public void setCGC_CPF(String cGC_CPF) {
		CGC_CPF = cGC_CPF;
	}

	public float getTOTAL_DA_NOTA() {
		return TOTAL_DA_NOTA;
	}

	public void setTOTAL_DA_NOTA(float tOTAL_DA_NOTA) {
		TOTAL_DA_NOTA = tOTAL_DA_NOTA;
	}

	public String getChave() {
		return chave;
	}

	public void setChave(String chave) {
		this.chave = chave;
	}

	public String getCnpjdest() {
		return cnpjdest;
	}

	public void setCnpjdest(String cnpjdest) {
		this.cnpjdest = cnpjdest;
	}
}
