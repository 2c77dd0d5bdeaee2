/*
 * Keeps three status values for one document key, one each for the confirmacao, download and
 * consulta events, typed as EventInfo.EVENTO_STATUS. It is a JPA entity whose primary key is
 * keyxml. equals and hashCode rest only on keyxml, and treat a null key as a value.
 */
package br.com.ixdeno.cterec.persistence;

import java.io.Serializable;

import javax.persistence.Entity;
import javax.persistence.Id;

@Entity
public class XMLInfoExtra implements Serializable{

	@Id
	private String keyxml;
	private EventInfo.EVENTO_STATUS evento_confirmacao;
	private EventInfo.EVENTO_STATUS evento_download;
	private EventInfo.EVENTO_STATUS evento_consulta;

	public String getKeyxml() {
		return keyxml;
	}
	
	public void setKeyxml(String keyxml) {
		this.keyxml = keyxml;
	}
	
	public EventInfo.EVENTO_STATUS getEvento_confirmacao() {
		return evento_confirmacao;
	}
	
	public void setEvento_confirmacao(EventInfo.EVENTO_STATUS eventoConfirmacao) {
		evento_confirmacao = eventoConfirmacao;
	}
	
	public EventInfo.EVENTO_STATUS getEvento_download() {
		return evento_download;
	}
	
	public void setEvento_download(EventInfo.EVENTO_STATUS eventoDownload) {
		evento_download = eventoDownload;
	}
	
	public EventInfo.EVENTO_STATUS getEvento_consulta() {
		return evento_consulta;
	}
	
	public void setEvento_consulta(EventInfo.EVENTO_STATUS eventoConsulta) {
		evento_consulta = eventoConsulta;
	}

	/**
	 * Hash is 31 + keyxml.hashCode(), or exactly 31 when keyxml is null.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result
				+ ((keyxml == null) ? 0 : keyxml.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		XMLInfoExtra other = (XMLInfoExtra) obj;
		// Two instances whose keyxml is null count as equal, which agrees with hashCode giving
		// both 31.
		if (keyxml == null) {
			if (other.keyxml != null)
				return false;
		} else if (!keyxml.equals(other.keyxml))
			return false;
		return true;
	}
	
	
}
