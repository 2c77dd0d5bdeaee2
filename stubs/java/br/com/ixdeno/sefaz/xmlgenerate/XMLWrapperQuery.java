// Stand-in for the maker's SEFAZ library: the answer of the SEFAZ status query (retConsSitNFe).
package br.com.ixdeno.sefaz.xmlgenerate;

import java.io.Serializable;

public class XMLWrapperQuery implements Serializable {

	private static final long serialVersionUID = 1L;
	private String prot;
	private String dhSefaz;
	private String xMotivo;
	private String xmlProtocol;
	private String xml;
	private String cStat;

	public String getProt() {
		return prot;
	}

	public void setProt(String prot) {
		this.prot = prot;
	}

	public String getDhSefaz() {
		return dhSefaz;
	}

	public void setDhSefaz(String dhSefaz) {
		this.dhSefaz = dhSefaz;
	}

	public String getXMotivo() {
		return xMotivo;
	}

	public void setXMotivo(String xMotivo) {
		this.xMotivo = xMotivo;
	}

	public String getXmlProtocol() {
		return xmlProtocol;
	}

	public void setXmlProtocol(String xmlProtocol) {
		this.xmlProtocol = xmlProtocol;
	}

	public String getXml() {
		return xml;
	}

	public void setXml(String xml) {
		this.xml = xml;
	}

	public String getCStat() {
		return cStat;
	}

	public void setCStat(String cStat) {
		this.cStat = cStat;
	}
}
