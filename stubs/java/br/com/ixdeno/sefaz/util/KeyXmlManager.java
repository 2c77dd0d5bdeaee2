// Stand-in for the maker's SEFAZ library: reads the fields of a 44-digit NF-e/CT-e access key.
package br.com.ixdeno.sefaz.util;

/**
 * Key layout: cUF(2) AAMM(4) CNPJ(14) modelo(2) serie(3) numero(9) tpEmis(1) codigo(8) DV(1). A
 * leading NFe/CTe is dropped.
 */
public class KeyXmlManager {

	private String key;

	public KeyXmlManager(String key) {
		this.key = key.replace("NFe", "").replace("CTe", "");
	}

	public String getCnpj() {
		return parte(6, 20);
	}

	public String getSerie() {
		return parte(22, 25);
	}

	public String getNumeroNota() {
		return parte(25, 34);
	}

	/**
	 * What a shorter text (not a key, as in PSGeneratorPrinter.main) has of the field, maybe "".
	 */
	private String parte(int inicio, int fim) {
		return key.substring(Math.min(inicio, key.length()), Math.min(fim, key.length()));
	}
}
