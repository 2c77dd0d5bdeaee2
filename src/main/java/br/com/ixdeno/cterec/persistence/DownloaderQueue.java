/*
 * Stores one queued download job per keyxml, as a JPA entity: the query time, the arquivocaptcha
 * bytes held as a lob, a result text and a status. It is Serializable, so instances can also be
 * sent through Java serialization.
 */
package br.com.ixdeno.cterec.persistence;

import java.io.Serializable;
import java.util.Date;

import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Lob;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;

@Entity
public class DownloaderQueue implements Serializable {

	private static final long serialVersionUID = 1L;
	public static enum STATUS_QUEUE {PENDENTE, PROCESSADO, CAPTCHA_LIDA,DOWNLOAD_COMPLETO, DOWNLOAD_INCOMPLETO};

	
	@Id
	private String keyxml;
	@Temporal(TemporalType.TIMESTAMP)
	private Date dataconsulta;
	@Lob
	private byte[] arquivocaptcha;
	private String result;
	private STATUS_QUEUE estadoconsulta;
	
	public String getKeyxml() {
		return keyxml;
	}
	public void setKeyxml(String keyxml) {
		this.keyxml = keyxml;
	}
	public Date getDataconsulta() {
		return dataconsulta;
	}
	public void setDataconsulta(Date dataconsulta) {
		this.dataconsulta = dataconsulta;
	}
	public byte[] getArquivocaptcha() {
		return arquivocaptcha;
	}
	public void setArquivocaptcha(byte[] arquivocaptcha) {
		this.arquivocaptcha = arquivocaptcha;
	}
	public String getResult() {
		return result;
	}
	public void setResult(String result) {
		this.result = result;
	}
	public STATUS_QUEUE getEstadoconsulta() {
		return estadoconsulta;
	}
	public void setEstadoconsulta(STATUS_QUEUE estadoconsulta) {
		this.estadoconsulta = estadoconsulta;
	}
	
}
