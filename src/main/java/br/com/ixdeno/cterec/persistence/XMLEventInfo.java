/*
 * Records one event for a document key as a JPA entity. It keeps the generated and authorized
 * timestamps, the event XML, a message, a sequence number, a state reused from XMLInfo.ESTADO_XML,
 * and a TRetEvento whose columns are embedded in the same table. Identity is the generated integer
 * id, not keyxml, so several rows can carry one keyxml.
 */
package br.com.ixdeno.cterec.persistence;

import br.com.ixdeno.classes.consultaevento.TRetEvento;

import java.util.Date;

import javax.persistence.Embedded;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;

@Entity
public class XMLEventInfo {

	/**
	 * AUTO leaves the generation strategy to the provider; the value stays 0 until persist.
	 */
	@Id
	@GeneratedValue(strategy = GenerationType.AUTO)
	private int id;

	private String keyxml;

	@Temporal(TemporalType.TIMESTAMP)
	private Date datagerada;
	@Temporal(TemporalType.TIMESTAMP)
	private Date dataautorizada;
	private String xml;
	private String mensagem;
	private int sequencia;
	/**
	 * Stored by ordinal under JPA defaults, so this shares its constant order with XMLInfo rows.
	 */
	private XMLInfo.ESTADO_XML estado;
	
	@Embedded
	private TRetEvento evento;
	
	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getKeyxml() {
		return keyxml;
	}

	public void setKeyxml(String keyxml) {
		this.keyxml = keyxml;
	}

	public Date getDatagerada() {
		return datagerada;
	}

	public void setDatagerada(Date datagerada) {
		this.datagerada = datagerada;
	}

	public Date getDataautorizada() {
		return dataautorizada;
	}

	public void setDataautorizada(Date dataautorizada) {
		this.dataautorizada = dataautorizada;
	}

	public String getXml() {
		return xml;
	}

	public void setXml(String xml) {
		this.xml = xml;
	}

	public String getMensagem() {
		return mensagem;
	}

	public void setMensagem(String mensagem) {
		this.mensagem = mensagem;
	}

	public int getSequencia() {
		return sequencia;
	}

	public void setSequencia(int sequencia) {
		this.sequencia = sequencia;
	}

	public XMLInfo.ESTADO_XML getEstado() {
		return estado;
	}

	public void setEstado(XMLInfo.ESTADO_XML estado) {
		this.estado = estado;
	}

	/**
	 * Hash is 31 + id; for example, id 7 gives 38, consistent with equals.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + id;
		return result;
	}

	/**
	 * The getClass check makes a subclass instance unequal even when the id matches.
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		XMLEventInfo other = (XMLEventInfo) obj;
		if (id != other.id)
			return false;
		return true;
	}

	public TRetEvento getEvento() {
		return evento;
	}

	public void setEvento(TRetEvento evento) {
		this.evento = evento;
	}

	
}
