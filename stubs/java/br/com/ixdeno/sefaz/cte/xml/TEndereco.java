// Stand-in for the CT-e 1.04 schema bindings (outside code): address type of enderEmit, enderReme and enderDest.
package br.com.ixdeno.sefaz.cte.xml;

public class TEndereco {

	protected String xLgr;
	protected String nro;

	public String getXLgr() {
		return xLgr;
	}

	public String getNro() {
		return nro;
	}
}
