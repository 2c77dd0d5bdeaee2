/*
 * Fetches the remote "ttirec" manager from the localhost registry and runs makeQuery for one fixed
 * CTe key, passing an empty second argument and a property table holding the login and the
 * operation name.
 */
package br.com.ixdeno.cterec.test;

import br.com.ixdeno.cterec.manager.TTIRecManager;

import java.rmi.registry.LocateRegistry;
import java.rmi.registry.Registry;
import java.util.Hashtable;

public class TesteQuery {

	public static void main(String[] args) {
		try {
			Registry reg = LocateRegistry.getRegistry("localhost");
			TTIRecManager mag = (TTIRecManager)reg.lookup("ttirec");
			// Hashtable rejects null keys and values, so every property put here must be non-null.
			Hashtable<String, String> prop = new Hashtable<String, String>();
			prop.put("login", "demo_user");
			prop.put("op", "rapquery") ;
			mag.makeQuery("CTe35120300233065000187570010002294521035245056", "", prop);
		} catch (Exception e) { 
			e.printStackTrace();
	    } 
	}

}
