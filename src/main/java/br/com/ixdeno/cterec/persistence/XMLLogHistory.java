/*
 * History entry for a document. Each state change can be stored as a new row with a generated id,
 * and all rows for one document share keyXml.
 */
package br.com.ixdeno.cterec.persistence;

import java.io.Serializable;
import java.util.Date;

import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;

/**
 * One step in the life of a document: its key, file name, state and when.
 */
@Entity
public class XMLLogHistory implements Serializable {

	private static final long serialVersionUID = 1L;

	@Id
	@GeneratedValue
	private int id;
	private String keyXml;
	private String fileName;
	/**
	 * TIMESTAMP keeps the time as well as the date, so several steps on one day can still be
	 * ordered.
	 */
	@Temporal(TemporalType.TIMESTAMP)
	private Date date;
	private XMLInfo.ESTADO_XML estado;

	public int getId() {
		return id;
	}
	public String getKeyXml() {
		return keyXml;
	}
	public void setKeyXml(String keyXml) {
		this.keyXml = keyXml;
	}
	public String getFileName() {
		return fileName;
	}
	public void setFileName(String fileName) {
		this.fileName = fileName;
	}
	public Date getDate() {
		return date;
	}
	public void setDate(Date date) {
		this.date = date;
	}
	public XMLInfo.ESTADO_XML getEstado() {
		return estado;
	}
	public void setEstado(XMLInfo.ESTADO_XML estado) {
		this.estado = estado;
	}
}
