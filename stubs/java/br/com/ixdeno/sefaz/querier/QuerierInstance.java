// Stand-in for the maker's SEFAZ library: in-process status query, same answer as QuerierRemoteImpl.
package br.com.ixdeno.sefaz.querier;

public class QuerierInstance {

	/**
	 * The xMotivo for the key (with or without NFe/CTe prefix).
	 */
	public String makeQuery(String key) {
		return QuerierRemoteImpl.consultar(key).getXMotivo();
	}
}
