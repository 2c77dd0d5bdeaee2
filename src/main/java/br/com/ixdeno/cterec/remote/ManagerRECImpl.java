/*
 * Implements the remote e-mail search on top of a DAO for Emails, created once in the constructor.
 */
package br.com.ixdeno.cterec.remote;

import br.com.ixdeno.cterec.persistence.Emails;
import br.com.ixdeno.sefaz.persistence.dao.DAO;
import br.com.ixdeno.sefaz.persistence.dao.DaoFactory;

import java.rmi.RemoteException;
import java.util.Hashtable;
import java.util.Vector;

public class ManagerRECImpl implements ManagerREC {

  private DAO<Emails> daoEmails;

  public ManagerRECImpl() {
    daoEmails = DaoFactory.createDAO(Emails.class);
  }

  @Override
  public Vector<Emails> findEmails(Hashtable<String, String> params) throws RemoteException {
    // Returns every element the DAO lists, copied into a new Vector.
    return new Vector<Emails>(daoEmails.listAllElements());
  }

}
