/*
 * Starts the server process: main applies the command-line arguments, then startUpTTIRec
 * configures the application, starts the RMI registry and exports the manager as "ttirec" on
 * localhost at the default registry port.
 */
package br.com.ixdeno.cterec.launch;

import br.com.ixdeno.cterec.manager.TTIRecManagerImpl;
import br.com.ixdeno.cterec.util.Configurator;
import br.com.ixdeno.sefaz.tools.InitRMIRegistry;
import br.com.ixdeno.sefaz.util.MainParameters;

import java.rmi.registry.Registry;

public class Launcher {
	
	public static void startUpTTIRec(){
		// Configuration runs first, ahead of starting the registry and the remote manager.
		Configurator.configure();
		//startup rmi registry
		InitRMIRegistry.init();
		//startup server
		TTIRecManagerImpl.initRemote("localhost", "ttirec", Registry.REGISTRY_PORT);
	}

	public static void main(String[] args) {
		
		MainParameters.processArguments(args);
		startUpTTIRec();
	}

}
