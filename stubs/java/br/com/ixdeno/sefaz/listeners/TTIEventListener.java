// Stand-in for the maker's SEFAZ library: remote listener of TTIEvents.
package br.com.ixdeno.sefaz.listeners;

import br.com.ixdeno.sefaz.remote.events.TTIEvent;

import java.rmi.Remote;
import java.rmi.RemoteException;

public interface TTIEventListener extends Remote {

	void processEvent(TTIEvent event) throws RemoteException;
}
