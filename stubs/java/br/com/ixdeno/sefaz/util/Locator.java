// Stand-in for the maker's SEFAZ library: holds the manager the library asks for CNPJs and certificates.
package br.com.ixdeno.sefaz.util;

import br.com.ixdeno.sefaz.manager.ManagerAdapter;

public class Locator {

	private static ManagerAdapter manager = new ManagerAdapter();

	public static synchronized void setManager(ManagerAdapter m) {
		manager = m;
	}

	public static synchronized ManagerAdapter getManager() {
		return manager;
	}
}
