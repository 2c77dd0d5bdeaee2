package br.com.ixdeno.ttisefaz.downloader.xml;

/**
 * Answer of the NF-e download service (retDownloadNFe), one retNFe per key. Only ObjectFactory names
 * these types; no code here reads their elements.
 */
public class TRetDownloadNFe {

	public static class RetNFe {

		public static class ProcNFeGrupoZip {
		}
	}
}
