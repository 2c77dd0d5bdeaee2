package br.com.ixdeno.cterec.remote;

import br.com.ixdeno.cterec.persistence.Emails;

import java.rmi.Remote;
import java.rmi.RemoteException;
import java.util.Hashtable;
import java.util.Vector;

/**
 * RMI remote interface. Every method must declare RemoteException to be callable remotely.
 */
public interface ManagerREC extends Remote {

  /**
   * Find all the Emails with the given parameters.
   * 
   * @param params : Parameters for E-mail search
   * @return a Vector of Emails found.
   */
  public Vector<Emails> findEmails(Hashtable<String, String> params) throws RemoteException;
}
