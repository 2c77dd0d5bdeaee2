// Stand-in for the maker's SEFAZ library: base of the managers that answer for the configured CNPJs and certificates.
package br.com.ixdeno.sefaz.manager;

import br.com.ixdeno.sefaz.remote.CertificatesConfig;

import java.rmi.RemoteException;
import java.util.Vector;

public class ManagerAdapter {

	public Vector<CertificatesConfig> getCertificates() throws RemoteException {
		return new Vector<CertificatesConfig>();
	}
}
