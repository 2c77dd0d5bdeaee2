// Stand-in for the maker's SEFAZ library: identifiers of the SEFAZ services.
package br.com.ixdeno.sefaz.systemconfig;

public class SystemProperties {

	public static final int ID_SERVICO_RECEPCAO_EVENTO = 1;
}
