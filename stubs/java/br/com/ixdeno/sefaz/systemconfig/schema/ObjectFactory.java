// Stand-in for the maker's SEFAZ library: JAXB bindings of the -xml configuration file.
package br.com.ixdeno.sefaz.systemconfig.schema;

import javax.xml.bind.JAXBElement;
import javax.xml.bind.annotation.XmlElementDecl;
import javax.xml.bind.annotation.XmlRegistry;
import javax.xml.namespace.QName;

@XmlRegistry
public class ObjectFactory {

	@XmlElementDecl(name = "arquivoConfiguracao")
	public JAXBElement<ArquivoConfiguracao> createArquivoConfiguracao(ArquivoConfiguracao value) {
		return new JAXBElement<ArquivoConfiguracao>(new QName("arquivoConfiguracao"), ArquivoConfiguracao.class, value);
	}
}
