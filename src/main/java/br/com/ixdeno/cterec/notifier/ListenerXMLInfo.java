package br.com.ixdeno.cterec.notifier;

import br.com.ixdeno.cterec.persistence.OpClientLog;
import br.com.ixdeno.cterec.persistence.XMLInfo;
import br.com.ixdeno.sefaz.remote.events.TTIEvent;

import java.rmi.Remote;
import java.rmi.RemoteException;

/**
 * Remote callback interface. Each call travels over RMI, so an unreachable listener shows up as a
 * RemoteException at the caller.
 */
public interface ListenerXMLInfo extends Remote {
	/**
	 * Notifica llistener sobre algum evento
	 */
	public void notify(XMLInfo info) throws RemoteException;
	
	/**
	 * Notifica listener sobre algum evento
	 * @param evento
	 * @throws RemoteException
	 */
	public void notifyEvent(TTIEvent evento) throws RemoteException;
	
	/**
	 * Notifica listener sobre algum evento
	 * @param log
	 * @throws RemoteException
	 */
	public void notifyEvent(OpClientLog log) throws RemoteException;
	
}
