// Launcher of the RMI stand-ins for outside services: DANFE printing and, per PFX, the SEFAZ and portal XML downloaders.
package br.com.ixdeno.sefaz.tools;

import br.com.ixdeno.sefaz.downloader.DownloaderImpl;
import br.com.ixdeno.sefaz.downloader.PortalDownloaderImpl;
import br.com.ixdeno.sefaz.log.MyLogger;
import br.com.ixdeno.sefaz.remote.CertificatesConfig;
import br.com.ixdeno.sefaz.systemconfig.XMLConfigSystem;
import br.com.ixdeno.sefaz.util.MainParameters;

import java.rmi.Remote;
import java.rmi.RemoteException;
import java.rmi.registry.LocateRegistry;
import java.rmi.registry.Registry;
import java.rmi.server.ExportException;
import java.rmi.server.UnicastRemoteObject;
import java.util.Vector;

import nfeimpressao.TaragonaImpl;

public class InitStandIns {

	private static Registry registry;
	/**
	 * Exported objects stay referenced so they are not collected.
	 */
	private static final Vector<Remote> exportados = new Vector<Remote>();

	/**
	 * Usage: -xml <configuration file>. Binds TTIRecImpressao and TTIRecImpressaoCTe, and for each
	 * PFX of the configuration "xmldownloaderws"+pfx and "xmldownloader"+pfx.
	 */
	public static void main(String[] args) throws Exception {
		MainParameters.processArguments(args);
		exportar(new TaragonaImpl(), new String[] { "TTIRecImpressao", "TTIRecImpressaoCTe" });
		XMLConfigSystem config = new XMLConfigSystem(MainParameters.getXml());
		config.make();
		for (CertificatesConfig c : config.getCertificates()) {
			exportar(new DownloaderImpl(), new String[] { "xmldownloaderws" + c.getPfxFile() });
			exportar(new PortalDownloaderImpl(), new String[] { "xmldownloader" + c.getPfxFile() });
		}
	}

	/**
	 * Exports obj and binds it under each name in the registry at localhost:1099, creating the
	 * registry when none runs there.
	 */
	public static synchronized void exportar(Remote obj, String[] names) throws RemoteException {
		if (registry == null) {
			try {
				registry = LocateRegistry.createRegistry(Registry.REGISTRY_PORT);
			} catch (ExportException e) {
				registry = LocateRegistry.getRegistry("localhost", Registry.REGISTRY_PORT);
			}
		}
		exportados.add(obj);
		Remote stub = UnicastRemoteObject.exportObject(obj, 0);
		for (String name : names) {
			registry.rebind(name, stub);
			MyLogger.getLog().info("Stand-in bound: " + name);
		}
	}
}
