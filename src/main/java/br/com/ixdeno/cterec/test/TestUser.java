/*
 * Looks up the remote "ttirec" manager on localhost, fetches the user record for one login with an
 * empty second argument, and prints every CNPJ string that record holds.
 */
package br.com.ixdeno.cterec.test;

import br.com.ixdeno.cterec.manager.TTIRecManager;
import br.com.ixdeno.cterec.persistence.Usuario;

import java.rmi.RemoteException;
import java.rmi.registry.LocateRegistry;
import java.rmi.registry.Registry;

public class TestUser {

	public static void main(String[] args) {
		try {
		    Registry reg = LocateRegistry.getRegistry("localhost");
		    TTIRecManager mag = (TTIRecManager)reg.lookup("ttirec");
		    Usuario user = mag.findUser("demo_user", "");
		    
		    // If findUser returns null, this line throws a NullPointerException, which the generic
		    // catch reports by printing its stack trace.
		    for (String s : user.getCnpjs()) {
		    	System.out.println(s);
		    }
		    
		} catch (RemoteException e) { 
			e.printStackTrace();
		} catch (Exception e) { 
			e.printStackTrace();
	    } 
	}

}
