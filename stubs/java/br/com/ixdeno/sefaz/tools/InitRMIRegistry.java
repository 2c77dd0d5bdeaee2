// Stand-in for the maker's SEFAZ library: starts the RMI registry on localhost:1099.
package br.com.ixdeno.sefaz.tools;

import br.com.ixdeno.sefaz.log.MyLogger;
import br.com.ixdeno.sefaz.util.MainParameters;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.rmi.registry.LocateRegistry;
import java.rmi.server.RMISocketFactory;
import java.util.logging.Level;

public class InitRMIRegistry {

	/**
	 * With -rmiregistry, creates the registry on 1099; one already running there is used.
	 */
	public static void init() {
		loopback();
		if (!MainParameters.isRmiregistry()) {
			return;
		}
		try {
			LocateRegistry.createRegistry(1099);
		} catch (Exception e) {
			MyLogger.getLog().log(Level.INFO, "RMI registry already running on 1099", e);
		}
	}

	/**
	 * Makes this process's RMI server sockets (registry and exported objects) listen on the loopback
	 * address only.
	 */
	public static synchronized void loopback() {
		if (RMISocketFactory.getSocketFactory() != null) {
			return;
		}
		try {
			RMISocketFactory.setSocketFactory(new RMISocketFactory() {
				public Socket createSocket(String host, int port) throws IOException {
					return new Socket(host, port);
				}

				public ServerSocket createServerSocket(int port) throws IOException {
					return new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
				}
			});
		} catch (IOException e) {
			MyLogger.getLog().log(Level.INFO, e.getLocalizedMessage(), e);
		}
	}
}
