// Stand-in for the maker's SEFAZ library: JAXB bindings of the -xml configuration file.
package br.com.ixdeno.sefaz.systemconfig.schema;

import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;

/**
 * A group of CNPJs; tipo names the environment (containing "prod" for production).
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class Cnpjs {

	private String tipo;
	private List<Cnpjinfo> cnpjInfo;

	public String getTipo() {
		return tipo;
	}

	public List<Cnpjinfo> getCnpjInfo() {
		return cnpjInfo;
	}
}
