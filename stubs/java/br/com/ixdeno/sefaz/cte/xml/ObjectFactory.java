// Stand-in for the CT-e 1.04 schema bindings (outside code): JAXB registry with the root element CTe.
package br.com.ixdeno.sefaz.cte.xml;

import javax.xml.bind.JAXBElement;
import javax.xml.bind.annotation.XmlElementDecl;
import javax.xml.bind.annotation.XmlRegistry;
import javax.xml.namespace.QName;

@XmlRegistry
public class ObjectFactory {

	private static final QName CTE_QNAME = new QName("http://www.portalfiscal.inf.br/cte", "CTe");

	@XmlElementDecl(namespace = "http://www.portalfiscal.inf.br/cte", name = "CTe")
	public JAXBElement<TCTe> createCTe(TCTe value) {
		return new JAXBElement<TCTe>(CTE_QNAME, TCTe.class, null, value);
	}
}
