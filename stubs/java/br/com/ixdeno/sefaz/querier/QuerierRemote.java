// Stand-in for the maker's SEFAZ library: remote interface of the SEFAZ status query service.
package br.com.ixdeno.sefaz.querier;

import br.com.ixdeno.sefaz.xmlgenerate.XMLWrapperQuery;

import java.rmi.Remote;
import java.rmi.RemoteException;

public interface QuerierRemote extends Remote {

	XMLWrapperQuery makeQueryComplete(String key) throws RemoteException;
}
