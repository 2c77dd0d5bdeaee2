package br.com.ixdeno.cterec.downloader;

import java.rmi.registry.LocateRegistry;
import java.rmi.registry.Registry;

public class DownloaderLocator {

	/**
	 * The portal downloader of this PFX, bound as "xmldownloader"+pfxFile in the registry at localhost:1099.
	 */
	public static XMLDownloader locateXMLDownloader(String pfxFile) throws Exception {
		return (XMLDownloader) LocateRegistry.getRegistry("localhost", Registry.REGISTRY_PORT)
				.lookup(new StringBuilder("xmldownloader").append(pfxFile).toString());
	}
}
