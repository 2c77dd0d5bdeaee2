package br.com.ixdeno.classes.consultaevento;

import static br.com.ixdeno.classes.consultaevento.ObjectFactory.NFE;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

/**
 * Answer of the NF-e status query (retConsSitNFe). Only the event list is mapped; the other
 * elements are skipped on unmarshal.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "TRetConsSitNFe", namespace = NFE)
public class TRetConsSitNFe {

	protected List<TProcEvento> procEventoNFe;

	public List<TProcEvento> getProcEventoNFe() {
		if (procEventoNFe == null) {
			procEventoNFe = new ArrayList<TProcEvento>();
		}
		return procEventoNFe;
	}
}
