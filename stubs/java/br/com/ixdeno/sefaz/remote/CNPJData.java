// Stand-in for the maker's SEFAZ library: one CNPJ of the -xml configuration.
package br.com.ixdeno.sefaz.remote;

import java.io.Serializable;

public class CNPJData implements Serializable {

	private static final long serialVersionUID = 1L;
	private String cnpj;

	public CNPJData(String cnpj) {
		this.cnpj = cnpj;
	}

	public String getCnpj() {
		return cnpj;
	}
}
