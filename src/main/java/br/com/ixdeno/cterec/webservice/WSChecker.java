/*
 * Declares checkXML, which maps one string to a string and may throw any exception.
 */
package br.com.ixdeno.cterec.webservice;

public interface WSChecker {
	public String checkXML(String xmlFile) throws Exception;
}
