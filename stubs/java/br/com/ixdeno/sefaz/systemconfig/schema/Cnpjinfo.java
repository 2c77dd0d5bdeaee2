// Stand-in for the maker's SEFAZ library: JAXB bindings of the -xml configuration file.
package br.com.ixdeno.sefaz.systemconfig.schema;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;

/**
 * A CNPJ and the PFX file that signs and queries for it.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class Cnpjinfo {

	private String cnpj;
	private String pfx;

	public String getCnpj() {
		return cnpj;
	}

	public String getPfx() {
		return pfx;
	}
}
