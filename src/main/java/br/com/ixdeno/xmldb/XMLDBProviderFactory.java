/*
 * Picks the XML database provider from a fixed name; "eXist" yields a new XMLDBConnectorExits, and
 * any other name yields null.
 */
package br.com.ixdeno.xmldb;

import br.com.ixdeno.xmldb.exist.XMLDBConnectorExits;

public class XMLDBProviderFactory {
	
	private static String PROVIDERNAME="eXist";
	
	public static XMLDBInterfaceProvider createProvider(){
		if(PROVIDERNAME.equals("eXist")){
			return new XMLDBConnectorExits();
		}else{
			return null;
		}
	}
	
	private XMLDBProviderFactory(){
		
	}
}
