package br.com.ixdeno.classes.consultaevento;

import static br.com.ixdeno.classes.consultaevento.ObjectFactory.NFE;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

/**
 * procEventoNFe: an event with its SEFAZ answer. Only the answer is mapped.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "TProcEvento", namespace = NFE)
public class TProcEvento {

	protected TRetEvento retEvento;

	public TRetEvento getRetEvento() {
		return retEvento;
	}
}
