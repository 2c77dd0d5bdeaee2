/*
 * Maps the SEFAZ answer to an NF-e cancellation down to the key of the cancelled note. JAXB fills
 * the fields directly by name, and ObjectFactory wraps the type as the retCancNFe element.
 */
package br.com.ixdeno.classes.consultaevento;

import static br.com.ixdeno.classes.consultaevento.ObjectFactory.NFE;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

/**
 * Answer to an NF-e cancellation (retCancNFe, layout 2.00). Only infCanc/chNFe is mapped.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "TRetCancNFe", namespace = NFE)
public class TRetCancNFeV200107 {

	/**
	 * Null when the answer carries no infCanc element.
	 */
	protected InfCanc infCanc;

	public InfCanc getInfCanc() {
		return infCanc;
	}

	@XmlAccessorType(XmlAccessType.FIELD)
	@XmlType(name = "TRetCancNFeInfCanc", namespace = NFE)
	public static class InfCanc {

		protected String chNFe;

		/**
		 * The key exactly as SEFAZ sent it, or null if infCanc had no chNFe.
		 */
		public String getChNFe() {
			return chNFe;
		}
	}
}
