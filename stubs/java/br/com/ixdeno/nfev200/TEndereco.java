// Stand-in for the NF-e 2.00 schema bindings (outside code): the address type, which FindClassVisitor names.
package br.com.ixdeno.nfev200;

public class TEndereco {
}
