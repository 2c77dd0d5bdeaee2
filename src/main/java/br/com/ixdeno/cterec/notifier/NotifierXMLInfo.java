package br.com.ixdeno.cterec.notifier;

import br.com.ixdeno.cterec.persistence.OpClientLog;
import br.com.ixdeno.cterec.persistence.XMLInfo;
import br.com.ixdeno.sefaz.remote.events.TTIEvent;

import java.rmi.Remote;
import java.rmi.RemoteException;

/**
 * Remote hub that fans notifications out to registered listeners. The notifyListeners overloads
 * are picked at compile time by argument type, so a null argument needs a cast.
 */
public interface NotifierXMLInfo extends Remote {
	
	/**
	 * Registra um listener que ira receber eventos
	 * @param listener
	 * @throws RemoteException
	 */
	public void registry(ListenerXMLInfo listener) throws RemoteException; 
	
	/**
	 * Notifica todos os listeners registrados
	 * @param info
	 * @throws RemoteException
	 */
	public void notifyListeners(XMLInfo info) throws RemoteException;
	
	/**
	 * Notifica todos os listeners sobre um log
	 * @param log
	 * @throws RemoteException
	 */
	public void notifyListeners(OpClientLog log) throws RemoteException;
	
	/**
	 * Notifica todos os listeners sobre um evento
	 * @param evento
	 * @throws RemoteException
	 */
	public void notifyListeners(TTIEvent evento) throws RemoteException;

}
