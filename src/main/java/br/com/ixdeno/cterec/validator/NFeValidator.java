/*
 * Implements XMLValidator as a no-op: getXML and validate return false, and run does nothing.
 */
package br.com.ixdeno.cterec.validator;

/**
 * NFe validador
 * 
 */
public class NFeValidator implements XMLValidator {

	@Override
	public boolean getXML() throws Exception {
		return false;
	}

	@Override
	public boolean validate() throws Exception {
		return false;
	}

	@Override
	public void run() {

	}
}
