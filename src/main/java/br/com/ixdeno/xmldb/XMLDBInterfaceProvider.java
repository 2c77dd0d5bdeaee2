/*
 * Contract for an XML document store: save a document with its key and properties, and find stored
 * documents with a query string.
 */
package br.com.ixdeno.xmldb;

import br.com.ixdeno.cterec.persistence.XMLDBInfo;

import java.util.Hashtable;
import java.util.Vector;

public interface XMLDBInterfaceProvider {
	public String saveXMLDocument(String fname,String xml,Hashtable<String,String> prop) throws Exception;
	
	public Vector<XMLDBInfo> findXMLDocument(String keytype,String keyval,String query) throws Exception;
	
}
