package br.com.ixdeno.ttisefaz.downloader.xml;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;

/**
 * Answer of the NF-e download service (retDownloadNFe): the batch status and one retNFe per key,
 * whose document comes zipped (procNFeZip) or as the zipped NFe and protocol (procNFeGrupoZip).
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class TRetDownloadNFe {

	@XmlAttribute
	protected String versao;
	protected String tpAmb;
	protected String cStat;
	protected String xMotivo;
	protected List<RetNFe> retNFe = new ArrayList<RetNFe>();

	public String getVersao() { return versao; }
	public String getTpAmb() { return tpAmb; }
	public String getCStat() { return cStat; }
	public String getXMotivo() { return xMotivo; }
	public List<RetNFe> getRetNFe() { return retNFe; }

	@XmlAccessorType(XmlAccessType.FIELD)
	public static class RetNFe {
		protected String chNFe;
		protected String cStat;
		protected String xMotivo;
		protected byte[] procNFeZip;
		protected ProcNFeGrupoZip procNFeGrupoZip;

		public String getChNFe() { return chNFe; }
		public String getCStat() { return cStat; }
		public String getXMotivo() { return xMotivo; }
		public byte[] getProcNFeZip() { return procNFeZip; }
		public ProcNFeGrupoZip getProcNFeGrupoZip() { return procNFeGrupoZip; }

		@XmlAccessorType(XmlAccessType.FIELD)
		public static class ProcNFeGrupoZip {
			@XmlElement(name = "NFeZip")
			protected byte[] nfeZip;
			protected byte[] protNFeZip;

			public byte[] getNFeZip() { return nfeZip; }
			public byte[] getProtNFeZip() { return protNFeZip; }
		}
	}
}
