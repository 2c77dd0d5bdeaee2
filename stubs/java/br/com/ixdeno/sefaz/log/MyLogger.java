// Stand-in for the maker's SEFAZ library: the shared application logger.
package br.com.ixdeno.sefaz.log;

import java.util.logging.Logger;

public class MyLogger {

	private static final Logger LOG = Logger.getLogger("br.com.ixdeno");

	public static Logger getLog() {
		return LOG;
	}
}
