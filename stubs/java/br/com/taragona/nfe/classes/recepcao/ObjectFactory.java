// Stand-in for the NF-e reception schema bindings (outside code): JAXB registry with the root element NFe.
package br.com.taragona.nfe.classes.recepcao;

import javax.xml.bind.JAXBElement;
import javax.xml.bind.annotation.XmlElementDecl;
import javax.xml.bind.annotation.XmlRegistry;
import javax.xml.namespace.QName;

@XmlRegistry
public class ObjectFactory {

	private static final QName NFE_QNAME = new QName("http://www.portalfiscal.inf.br/nfe", "NFe");

	@XmlElementDecl(namespace = "http://www.portalfiscal.inf.br/nfe", name = "NFe")
	public JAXBElement<TNFe> createNFe(TNFe value) {
		return new JAXBElement<TNFe>(NFE_QNAME, TNFe.class, null, value);
	}
}
