package br.com.ixdeno.ttisefaz.downloader.xml;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;

/**
 * Request of the NF-e download service (downloadNFe): the recipient's CNPJ and the keys wanted.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class TDownloadNFe {

	@XmlAttribute
	protected String versao;
	protected String tpAmb;
	protected String xServ;
	@XmlElement(name = "CNPJ")
	protected String cnpj;
	protected List<String> chNFe = new ArrayList<String>();

	public String getVersao() { return versao; }
	public String getTpAmb() { return tpAmb; }
	public String getXServ() { return xServ; }
	public String getCNPJ() { return cnpj; }
	public List<String> getChNFe() { return chNFe; }
}
