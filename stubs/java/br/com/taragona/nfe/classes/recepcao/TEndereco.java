// Stand-in for the NF-e reception schema bindings (outside code): address type of enderEmit and enderDest.
package br.com.taragona.nfe.classes.recepcao;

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
