package br.com.ixdeno.classes.consultaevento;

import javax.xml.bind.JAXBElement;
import javax.xml.bind.annotation.XmlElementDecl;
import javax.xml.bind.annotation.XmlRegistry;
import javax.xml.namespace.QName;

/**
 * Factory of the NF-e event and SEFAZ answer types. The package namespace is xmldsig, so every
 * type here, nested ones too, is a named type in the NF-e namespace: JAXB gives unqualified
 * elements the namespace of their type's name (an anonymous type would fall back to xmldsig).
 */
@XmlRegistry
public class ObjectFactory {

	public static final String NFE = "http://www.portalfiscal.inf.br/nfe";

	/**
	 * Makes TEvento, which EventManager marshals, known to the context of this package.
	 */
	public TEvento createTEvento() {
		return new TEvento();
	}

	@XmlElementDecl(namespace = NFE, name = "retConsSitNFe")
	public JAXBElement<TRetConsSitNFe> createRetConsSitNFe(TRetConsSitNFe value) {
		return new JAXBElement<TRetConsSitNFe>(new QName(NFE, "retConsSitNFe"), TRetConsSitNFe.class, null, value);
	}

	@XmlElementDecl(namespace = NFE, name = "retCancNFe")
	public JAXBElement<TRetCancNFeV200107> createRetCancNFe(TRetCancNFeV200107 value) {
		return new JAXBElement<TRetCancNFeV200107>(new QName(NFE, "retCancNFe"), TRetCancNFeV200107.class, null, value);
	}
}
