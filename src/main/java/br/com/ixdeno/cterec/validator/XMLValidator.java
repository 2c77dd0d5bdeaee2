/*
 * Validator contract: a runnable task that validates and fetches XML.
 */
package br.com.ixdeno.cterec.validator;

public interface XMLValidator extends Runnable
{

	public abstract boolean validate() throws Exception;

	public abstract boolean getXML() throws Exception;

}
