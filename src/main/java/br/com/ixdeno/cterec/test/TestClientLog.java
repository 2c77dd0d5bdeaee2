/*
 * Looks up the remote "ttirec" manager in the RMI registry on localhost, asks it for the operation
 * log entries of one login up to the present moment, and prints the id of each returned entry.
 */
package br.com.ixdeno.cterec.test;

import br.com.ixdeno.cterec.manager.TTIRecManager;
import br.com.ixdeno.cterec.persistence.OpClientLog;

import java.rmi.RemoteException;
import java.rmi.registry.LocateRegistry;
import java.rmi.registry.Registry;
import java.util.Calendar;
import java.util.List;

public class TestClientLog {

	public static void main(String[] args) {
		try {
		    Registry reg = LocateRegistry.getRegistry("localhost");
		    TTIRecManager mag = (TTIRecManager)reg.lookup("ttirec");
		    // The cutoff date is the current time, read from a fresh Calendar instance just before
		    // the remote call.
		    List<OpClientLog> ops = mag.getLastsOps("demo_user",Calendar.getInstance().getTime());
		    
		    for (OpClientLog o : ops) {
		    	System.out.println(o.getId());
		    }
		    
			
		} catch (RemoteException e) { 
			e.printStackTrace();
		} catch (Exception e) { 
			e.printStackTrace();
	    } 
		
	}

}
