// Stand-in for the maker's SEFAZ library: a PFX certificate file and the CNPJs it serves.
package br.com.ixdeno.sefaz.remote;

import java.io.Serializable;
import java.util.Vector;

public class CertificatesConfig implements Serializable {

	private static final long serialVersionUID = 1L;
	private Vector<String> cnpjs;
	private String pfxFile;

	public Vector<String> getCnpjs() {
		return cnpjs;
	}

	public void setCnpjs(Vector<String> cnpjs) {
		this.cnpjs = cnpjs;
	}

	public String getPfxFile() {
		return pfxFile;
	}

	public void setPfxFile(String pfxFile) {
		this.pfxFile = pfxFile;
	}
}
