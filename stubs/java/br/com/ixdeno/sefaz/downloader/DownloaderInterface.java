// Stand-in for the maker's SEFAZ library: remote interface of the SEFAZ XML download web service client.
package br.com.ixdeno.sefaz.downloader;

import java.rmi.Remote;
import java.rmi.RemoteException;
import java.util.Hashtable;

public interface DownloaderInterface extends Remote {

	/**
	 * The NF-e XML, or the rejection text. props: "cnpjdest", "fileout" (where to write the XML).
	 */
	String downloadNFe(String keyxml, Hashtable<String, Object> props) throws RemoteException;
}
