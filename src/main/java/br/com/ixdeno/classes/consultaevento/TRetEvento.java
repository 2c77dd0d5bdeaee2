/*
 * Holds the part of a SEFAZ event answer that callers read: status code, note key and registration
 * time. TProcEvento reaches it as retEvento inside a retConsSitNFe answer, and the same fields are
 * stored wherever the class is embedded.
 */
package br.com.ixdeno.classes.consultaevento;

import static br.com.ixdeno.classes.consultaevento.ObjectFactory.NFE;

import javax.persistence.Embeddable;
import javax.persistence.Embedded;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

/**
 * SEFAZ answer to one event (retEvento). Also embedded in XMLEventInfo, whose table gets the
 * infEvento fields as columns.
 */
@Embeddable
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "TRetEvento", namespace = NFE)
public class TRetEvento {

	@Embedded
	protected InfEvento infEvento;

	public InfEvento getInfEvento() {
		return infEvento;
	}

	/**
	 * With field access, JAXB matches each field to the element of the same name, so renaming a
	 * field changes which element it reads and which column stores it.
	 */
	@Embeddable
	@XmlAccessorType(XmlAccessType.FIELD)
	@XmlType(name = "TRetEventoInfEvento", namespace = NFE)
	public static class InfEvento {

		protected String cStat;
		/**
		 * Mapped and persisted like the others, but it has no getter in this class.
		 */
		protected String chNFe;
		protected String dhRegEvento;

		public String getCStat() {
			return cStat;
		}

		public String getDhRegEvento() {
			return dhRegEvento;
		}
	}
}
