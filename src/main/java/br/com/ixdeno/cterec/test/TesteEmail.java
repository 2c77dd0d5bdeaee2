/*
 * Builds an SMTPMessage locally with a body, a subject, one To address, one Cc address and an
 * empty attachment list, then hands it to the remote "ttirec" manager's sendMessage under the name
 * "default".
 */
package br.com.ixdeno.cterec.test;

import br.com.ixdeno.cterec.emailsender.SMTPMessage;
import br.com.ixdeno.cterec.manager.TTIRecManager;

import java.rmi.RemoteException;
import java.rmi.registry.LocateRegistry;
import java.rmi.registry.Registry;
import java.util.Vector;

public class TesteEmail {

	public static void main(String[] args) {
		try {
			Registry reg = LocateRegistry.getRegistry("localhost");
			TTIRecManager mag = (TTIRecManager)reg.lookup("ttirec");
			
			SMTPMessage message = new SMTPMessage() ;
			message.setMessage("jojo");
			// The attachment list is set to an empty Vector, so the message carries no files.
			message.setAttachedfiles(new Vector<String>()) ;
			Vector<String> ccs = new Vector<String>();
			// Cc and To addresses are held in separate Vectors, each with a single entry here.
			ccs.add("copy.recipient@mail.example");
			message.setCcs(ccs);
			message.setSubject("teste");
			Vector<String> tos = new Vector<String>();
			tos.add("recipient@mail.example");
			message.setTos(tos);
			mag.sendMessage("default", message) ;
			
		} catch (RemoteException e) { 
			e.printStackTrace();
		} catch (Exception e) { 
			e.printStackTrace();
	    } 
	}

}
