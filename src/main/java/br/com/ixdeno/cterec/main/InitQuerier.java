/*
 * Entry point that starts the querier by calling QuerierRemoteImpl.main with null arguments.
 */
package br.com.ixdeno.cterec.main;

import br.com.ixdeno.sefaz.querier.QuerierRemoteImpl;

public class InitQuerier {

	public static void main(String[] args) {
		QuerierRemoteImpl.main(null);
	}

}
