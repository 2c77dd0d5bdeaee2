/*
 * Holds two entry points: main2 fetches the remote "ttirec" manager from the localhost registry
 * and asks it to download the PDF for one fixed key, while main prints a fixed string character by
 * character from last to first.
 */
package br.com.ixdeno.cterec.test;

import br.com.ixdeno.cterec.manager.TTIRecManager;

import java.rmi.RemoteException;
import java.rmi.registry.LocateRegistry;
import java.rmi.registry.Registry;

public class TestPDF {

	public static void main2(String[] args) {
		try {
		    Registry reg = LocateRegistry.getRegistry("localhost");
		    TTIRecManager mag = (TTIRecManager)reg.lookup("ttirec");
		    mag.downloadPDF("NFe43100900849898000177550020000063050200063059") ;
		} catch (RemoteException e) { 
			e.printStackTrace();
		} catch (Exception e) { 
			e.printStackTrace();
	    } 
	}
	
	
	
	public static void main(String[] args) {
		String link = "rar.ten.semlifnwod.www.n0itciF.p.l.u.P/psn5yitw7qft/moc.tsoobdaolpu.www//:ptth" ;
		// prints the string in reverse order
		for (int i = link.length() - 1 ; i >= 0 ; i--) {
			// substring(i, i + 1) yields the single character at index i; starting at length - 1
			// keeps the end index within bounds.
			System.out.print(link.substring(i, i + 1)) ;
		}
	}

}
