// Stand-in for the maker's SEFAZ library: starts the RMI registry on localhost:1099.
package br.com.ixdeno.sefaz.tools;

import br.com.ixdeno.sefaz.log.MyLogger;
import br.com.ixdeno.sefaz.util.MainParameters;

import java.rmi.registry.LocateRegistry;
import java.rmi.registry.Registry;
import java.util.logging.Level;

public class InitRMIRegistry {

	/**
	 * With -rmiregistry, creates the registry on 1099; one already running there is used.
	 */
	public static void init() {
		if (!MainParameters.isRmiregistry()) {
			return;
		}
		try {
			LocateRegistry.createRegistry(Registry.REGISTRY_PORT);
		} catch (Exception e) {
			MyLogger.getLog().log(Level.INFO, "RMI registry already running on 1099", e);
		}
	}
}
