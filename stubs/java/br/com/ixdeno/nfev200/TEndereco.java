// Stand-in for the NF-e 2.00 schema bindings (outside code): address type of enderEmit and enderDest.
package br.com.ixdeno.nfev200;

public class TEndereco {
}
