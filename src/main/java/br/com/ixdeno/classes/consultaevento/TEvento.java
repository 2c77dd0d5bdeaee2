package br.com.ixdeno.classes.consultaevento;

import static br.com.ixdeno.classes.consultaevento.ObjectFactory.NFE;

import javax.persistence.Column;
import javax.persistence.Embeddable;
import javax.persistence.Embedded;
import javax.persistence.Transient;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAnyElement;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

import org.w3c.dom.Element;

/**
 * NF-e event (evento, layout 1.00). Also embedded in EventInfo, whose table gets the infEvento
 * fields as columns (JPQL reaches e.evento.infEvento.chNFe).
 */
@Embeddable
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "TEvento", namespace = NFE)
@XmlRootElement(name = "evento", namespace = NFE)
public class TEvento {

	@Embedded
	protected InfEvento infEvento;
	/**
	 * ds:Signature of the layout; the Signer adds it to the text, so it is never set here. It
	 * also makes JAXB declare xmldsig as ns2 on the root, so the DOM wrapper in detEvento rebinds
	 * the NF-e namespace as ns3, the form EventManager.send strips.
	 */
	@Transient
	@XmlElement(name = "Signature", namespace = "http://www.w3.org/2000/09/xmldsig#")
	protected Object signature;
	@Transient
	@XmlAttribute
	protected String versao = "1.00";

	public InfEvento getInfEvento() {
		return infEvento;
	}

	public void setInfEvento(InfEvento infEvento) {
		this.infEvento = infEvento;
	}

	@Embeddable
	@XmlAccessorType(XmlAccessType.FIELD)
	@XmlType(name = "TEventoInfEvento", namespace = NFE, propOrder = {"cOrgao", "tpAmb", "cnpj", "chNFe", "dhEvento", "tpEvento", "nSeqEvento", "verEvento", "detEvento"})
	public static class InfEvento {

		protected String cOrgao;
		protected String tpAmb;
		@XmlElement(name = "CNPJ")
		protected String cnpj;
		protected String chNFe;
		protected String dhEvento;
		protected String tpEvento;
		protected String nSeqEvento;
		protected String verEvento;
		@Transient
		protected DetEvento detEvento;
		// EventInfo has its own ID column
		@Column(name = "EVENTOID")
		@XmlAttribute(name = "Id")
		protected String id;

		public String getChNFe() {
			return chNFe;
		}

		public void setChNFe(String chNFe) {
			this.chNFe = chNFe;
		}

		public String getCNPJ() {
			return cnpj;
		}

		public void setCNPJ(String cnpj) {
			this.cnpj = cnpj;
		}

		public void setCOrgao(String cOrgao) {
			this.cOrgao = cOrgao;
		}

		public void setDhEvento(String dhEvento) {
			this.dhEvento = dhEvento;
		}

		public String getNSeqEvento() {
			return nSeqEvento;
		}

		public void setNSeqEvento(String nSeqEvento) {
			this.nSeqEvento = nSeqEvento;
		}

		public void setTpAmb(String tpAmb) {
			this.tpAmb = tpAmb;
		}

		public String getTpEvento() {
			return tpEvento;
		}

		public void setTpEvento(String tpEvento) {
			this.tpEvento = tpEvento;
		}

		public void setVerEvento(String verEvento) {
			this.verEvento = verEvento;
		}

		public void setId(String id) {
			this.id = id;
		}

		public void setDetEvento(DetEvento detEvento) {
			this.detEvento = detEvento;
		}

		/**
		 * detEvento: versao and the event's own elements (descEvento, xJust...) as one DOM
		 * element.
		 */
		@XmlAccessorType(XmlAccessType.FIELD)
		@XmlType(name = "")
		public static class DetEvento {

			@XmlAnyElement
			protected Element any;
			@XmlAttribute
			protected String versao;

			public void setVersao(String versao) {
				this.versao = versao;
			}

			public void setAny(Element any) {
				this.any = any;
			}
		}
	}
}
