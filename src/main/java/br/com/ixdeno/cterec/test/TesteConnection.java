/*
 * Exercises the RMI link to the "ttirec" manager on localhost by calling getAllEmitEmpresas and
 * printing each returned Empresa's name; lookup and remote failures only print a stack trace.
 */
package br.com.ixdeno.cterec.test;

import br.com.ixdeno.cterec.manager.TTIRecManager;
import br.com.ixdeno.cterec.persistence.Empresa;

import java.rmi.RemoteException;
import java.rmi.registry.LocateRegistry;
import java.rmi.registry.Registry;
import java.util.List;

public class TesteConnection {

	
	public static void main2(String[] args) {
		
	}
	
	public static void main(String[] args) {
		
		try {
		    Registry reg = LocateRegistry.getRegistry("localhost");
		    TTIRecManager mag = (TTIRecManager)reg.lookup("ttirec");
		    List<Empresa> emp = mag.getAllEmitEmpresas();
		    for (Empresa empresa : emp) {
				System.out.println(empresa.getNome());
			}
		    
		} catch (RemoteException e) { 
			e.printStackTrace();
		} catch (Exception e) { 
			e.printStackTrace();
	    } 
	}

}
