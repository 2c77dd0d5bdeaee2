/*
 * Records an operation for a login and a document key: its type, its status, the protocol XML
 * answer and the time of the last update. Rows get a generated int id and are written through
 * setters.
 */
package br.com.ixdeno.cterec.persistence;

import java.io.Serializable;
import java.util.Date;

import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.Lob;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;

/**
 * An operation a client asked for, such as a query to SEFAZ, and its result.
 */
@Entity
public class OpClientLog implements Serializable {

	private static final long serialVersionUID = 1L;

	@Id
	@GeneratedValue
	private int id;
	/**
	 * TIMESTAMP keeps the time of day as well as the date.
	 */
	@Temporal(TemporalType.TIMESTAMP)
	private Date dateUpdate;
	private String keyxml;
	private String login;
	private String optype;
	private String status;
	/**
	 * As a LOB, an answer of any length fits; this class only sets it and never reads it back.
	 */
	@Lob
	private String xmlProt;

	public int getId() {
		return id;
	}
	public Date getDateUpdate() {
		return dateUpdate;
	}
	public void setDateUpdate(Date dateUpdate) {
		this.dateUpdate = dateUpdate;
	}
	public String getKeyxml() {
		return keyxml;
	}
	public void setKeyxml(String keyxml) {
		this.keyxml = keyxml;
	}
	public String getLogin() {
		return login;
	}
	public void setLogin(String login) {
		this.login = login;
	}
	public void setOptype(String optype) {
		this.optype = optype;
	}
	public String getStatus() {
		return status;
	}
	public void setStatus(String status) {
		this.status = status;
	}
	public void setXmlProt(String xmlProt) {
		this.xmlProt = xmlProt;
	}
}
